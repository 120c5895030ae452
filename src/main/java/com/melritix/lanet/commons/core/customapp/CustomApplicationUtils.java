package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.ex.DuplicateObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * This class provides a static method to generate CustomApplication change events. Change events can be used to
 * update a Custom applications list.
 */
public final class CustomApplicationUtils {

    private CustomApplicationUtils() {
    }

    /**
     * CustomApplications can have any IP protocol.
     */
    public static final StandardIpProtocol[] PROTOCOLS = new StandardIpProtocol[]{
            StandardIpProtocol.TCP,
            StandardIpProtocol.UDP,
            StandardIpProtocol.ICMP,
            StandardIpProtocol.DCCP,
            StandardIpProtocol.ESP,
            StandardIpProtocol.AH,
            StandardIpProtocol.SCTP,
            StandardIpProtocol.ETHERIP
    };

    /**
     * <p>
     * Generate a list of {@link CustomApplicationChangeEvent} from a source list and a target list.
     * This method automatically generate update, added and removed event by <b>comparing index and uuid</b>.
     * </p>
     * <p>
     * For example:
     * </p>
     * <p>
     * If uuid exists in target but not in source, an added event is generated.
     * If uuid exists in source but not in target, a removed event is generated.
     * If uuid exists in source and target but the applications differ, an update event is generated.
     * If uuid exists in source and target but they are not at the same index, an update event is generated.
     * </p>
     *
     * @param source        a not null source list of custom applications
     * @param target        a not null target list of custom applications
     * @return not null list of events to be applied to customApplications in order to equal target
     * @throws DuplicateObjectException thrown if source or target contains duplicate ids
     */
    public static List<CustomApplicationChangeEvent> generateUpdateEvents(List<CustomApplication> source,
                                                                          List<CustomApplication> target) throws DuplicateObjectException {
        // Both lists are checked before the maps are built.
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(target);

        Map<UUID, CustomApplication> sourceMap;
        Map<UUID, CustomApplication> targetMap;
        try {
            // Collectors.toMap throws IllegalStateException on a duplicate key, which the catch
            // below turns into DuplicateObjectException.
            sourceMap = source.stream().collect(Collectors.toMap(CustomApplication::getId, Function.identity()));
            targetMap = target.stream().collect(Collectors.toMap(CustomApplication::getId, Function.identity()));
        } catch (IllegalStateException ise) {
            // IllegalStateException is thrown only when a duplicate key is added, ie. when there are duplicate ids.
            throw new DuplicateObjectException("source or target contains duplicate ids");
        }
        // Working copy of source. Every event is applied to it as it is emitted, so each event's
        // index refers to the list as left by the earlier events.
        List<CustomApplication> model = new ArrayList<>(source);
        List<CustomApplicationChangeEvent> events = new ArrayList<>();

        int index;
        // Find custom application to remove
        index = 0;
        for (; index < model.size(); index++) {
            UUID id = model.get(index).getId();
            if (!targetMap.containsKey(id)) {
                // The index is taken after earlier removals. E.g. source [A,B,C] with A and B gone
                // from target yields two removed events, both at index 0.
                events.add(CustomApplicationChangeEvent.createRemovedEvent(index, id));
                model.remove(index);
                // Steps back so the element that shifted into this slot is checked next.
                index--;
            }
        }

        // Find custom application to update or to add
        index = 0;
        // After each pass, model[0..index] equals target[0..index]. At the end model equals
        // target.
        for (; index < target.size(); index++) {
            CustomApplication targetTapp = target.get(index);
            UUID id = targetTapp.getId();

            CustomApplication sourceTapp = sourceMap.get(id);
            if (sourceTapp != null) {
                // Takes care of items out of order in both lists if found.
                int indexFound = -1;
                // The search starts at index because the prefix already matches target. The id
                // cannot sit there since ids are unique. It is also still in model, as it exists
                // in target and so was never removed, so indexFound is never -1.
                for (int j = index; j < model.size(); j++) {
                    if (model.get(j).getId().equals(id)) {
                        indexFound = j;
                        break;
                    }
                }
                // One updated event covers both a move and a content change. The entry is taken
                // out at indexFound and reinserted at index.
                if (indexFound != index || !sourceTapp.equals(targetTapp)) {
                    events.add(CustomApplicationChangeEvent.createUpdatedEvent(indexFound, index, targetTapp));
                    model.remove(indexFound);
                    model.add(index, targetTapp);
                }
            } else {
                events.add(CustomApplicationChangeEvent.createAddedEvent(index, targetTapp));
                model.add(index, targetTapp);
            }
        }

        return events;
    }
}
