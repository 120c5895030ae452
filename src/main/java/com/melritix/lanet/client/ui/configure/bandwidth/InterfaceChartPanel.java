/*
 * Draws a pie chart of how an interface's bandwidth is split among the traffic classes of a QoS
 * policy, and keeps the chart current as the shared configuration is edited. The constructor and
 * setPolicyName resolve the main policy. When its class-default mapping holds a nested child
 * policy, they switch the chart to that child and record the class-default shaping. update reads
 * the interface speed from the editor's model, picks which policy to chart and the bandwidth base,
 * and rebuilds the chart data through the static createQueuingAllocatedDataset. An inner
 * ConfigListener registered on the editor re-resolves the nested state and calls update when a
 * change touches the charted policy, its mappings or the charted interface.
 */
package com.melritix.lanet.client.ui.configure.bandwidth;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.colors.CSPColorsService;
import com.melritix.lanet.commons.core.colors.LiveActionColorUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddPolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeShapingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemovePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenameClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenamePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.Datum;
import com.ve.kavachart.chart.Gc;
import com.ve.kavachart.chart.Pie;
import com.ve.kavachart.chart.PieChart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class InterfaceChartPanel extends JPanel {

    private static final boolean PIE_ROUND = true;

    /**
     * Fraction of the chart area the pie takes along the panel's shorter side; paintComponent
     * scales the other axis by the aspect ratio so the pie stays round.
     */
    private static final double PIE_RELATIVE_SIZE = 0.6;
    
    /**
     * Source of the configuration model; every read calls getConfigModel at the time it is needed
     * rather than keeping a model reference.
     */
    private final ConfigEditor editor;
    private String mainPolicyName;                // can be null
    /**
     * Child policy nested under the main policy's class-default mapping; when set, the chart shows
     * this child's classes instead of the main policy's.
     */
    private String nestedPolicyName;              // can be null
    private Shaping nestedShaping;                  // shaping of the main policy's 'class-default' mapping, used for the rate of the nested policy; can be null
    private InterfaceServicePort servicePort;  // can be null
    /**
     * Created by makeContentPane and painted by the content pane; update replaces its data.
     */
    private PieChart chart;
    private CSPColorsService colorsService;

    public InterfaceChartPanel(final ConfigEditor editor,
                               final String policyName,
                               final InterfaceServicePort servicePort,
                               final CSPColorsService colorsService) {

        super(new BorderLayout());
        // The editor and the colour service are required, while a null policy name or service port
        // just leaves the chart empty.
        if (editor == null) {
            throw new IllegalArgumentException("editor is null");
        }

        if (colorsService == null) {
            throw new IllegalArgumentException("colorsService is null");
        }

        this.editor = editor;
        this.mainPolicyName = policyName;
        this.servicePort = servicePort;
        this.colorsService = colorsService;

        ConfigModel model = editor.getConfigModel();
        // Nested mode is chosen only if the policy has exactly one nesting in all and
        // class-default holds exactly one, so that single nesting hangs off class-default;
        // otherwise the main policy is charted directly.
        if (policyName != null && model.hasPolicy(policyName)) {

            Mapping mapping = new Mapping(policyName, "class-default");
            List<Nesting> nestings = model.getNestingsForMapping(mapping);
            boolean onlyOneMapping = model.getNestingsForPolicy(mainPolicyName).size() == 1;
            if (onlyOneMapping && nestings.size() == 1) {
                Nesting nesting = nestings.get(0);
                nestedPolicyName = nesting.getChildPolicyName();
                nestedShaping = model.getShaping(mapping);
            }
        }

        // The content pane must be built before update because it creates the chart that update
        // fills; the listener is added last, after the first draw.
        add(makeContentPane());
        update();

        editor.addConfigChangeListener(new ConfigListener());
    }

    /**
     * Reports non-opaque so the parent's background shows through, matching the transparent chart
     * background set in makeContentPane.
     */
    @Override
    public final boolean isOpaque() {
        return false;
    }

    private JComponent makeContentPane() {

        chart = new PieChart();
        // Transparent fill lets the surrounding panel show behind the pie.
        chart.getBackground().getGc().setFillColor(Gc.TRANSPARENT);

        final Pie pie = chart.getPie();
        // Slices are labelled with class names and percentages rather than raw kbps values.
        pie.setValueLabelsOn(false);
        pie.setPercentLabelsOn(true);
        pie.setTextLabelsOn(true);
        pie.setWidth(PIE_RELATIVE_SIZE);
        pie.setHeight(PIE_RELATIVE_SIZE);

        return new JPanel() {

            @Override
            public void paintComponent(Graphics g) {
                // The chart is resized to the panel on each paint, so it follows layout changes
                // without a separate resize listener.
                final Dimension size = getSize();
                chart.setWidth(size.width);
                chart.setHeight(size.height);

                // Shrinks the longer axis by the aspect ratio so the pie stays circular: a 400x200
                // panel gives ratio 2, so width is 0.3 of 400 and height 0.6 of 200, both 120
                // pixels.
                final double ratio = (double) size.width / (double) size.height;
                if (ratio > 1) {
                    pie.setWidth(PIE_RELATIVE_SIZE / ratio);
                    pie.setHeight(PIE_RELATIVE_SIZE);
                } else {
                    pie.setWidth(PIE_RELATIVE_SIZE);
                    pie.setHeight(PIE_RELATIVE_SIZE * ratio);
                }

                chart.paint(g);
            }
        };
    }

    /**
     * Rebuilds the chart data from the current model, nested state and service port, then
     * repaints; with no policy or no port it shows an empty chart.
     */
    private void update() {
		long allocatedKbps;
        if (mainPolicyName == null || servicePort == null) {
            chart.clearAllData();
        } else {
            String interfaceName = servicePort.getName();
            ConfigModel model = editor.getConfigModel();
            // Interface speed, in kbps, is the base for percent rates both here and inside the
            // dataset builder.
            long totalKbps = model.getInterface(interfaceName).getSpeed();
            // In nested mode the child policy may use only what the class-default shaping grants:
            // 2,000,000 bps gives 2000 kbps, and 50 percent of a 100000 kbps interface gives 50000
            // kbps. Integer division truncates both results.
            if (nestedPolicyName != null && nestedShaping != null) {
                switch (nestedShaping.getRateUnit()) {
                    case BPS:
                        allocatedKbps = nestedShaping.getRate() / 1_000;
                        break;

                    case PERCENT:
                        allocatedKbps = totalKbps * nestedShaping.getRate() / 100;
                        break;

                    // Any other rate unit ends the update with an exception before the chart is
                    // cleared, so the previous chart data stays in place.
                    default:
                        throw new RuntimeException("unhandled shaping rate unit: " + nestedShaping.getRateUnit());
                }
            } else {
                // Without nesting, or with nesting but no shaping on class-default, the whole
                // interface speed is the base.
                allocatedKbps = totalKbps;
            }

            Long notAllowedKbps = null;
            // Nested mode charts the child's classes against the shaped rate with no Restricted
            // slice. Otherwise the main policy is charted against the full speed. notAllowedKbps
            // is then always zero, because allocatedKbps equals totalKbps in that branch, which
            // gives a zero-sized Restricted slice.
            long allocatableKbps = (nestedPolicyName == null) ? totalKbps : allocatedKbps;
            String policyName = (nestedPolicyName != null) ? nestedPolicyName : mainPolicyName;
            if (nestedPolicyName == null) {
                notAllowedKbps = totalKbps - allocatedKbps;
            }

            Dataset dataset = createQueuingAllocatedDataset(
                    totalKbps,
                    allocatableKbps,
                    notAllowedKbps,
                    model,
                    policyName,
                    this::getClassColor
            );

            // Old data is cleared first so the chart holds only the new dataset.
            chart.clearAllData();
            chart.addDataset(dataset);
        }

        // Repaints in both branches, so a cleared chart is shown too.
        repaint();
    }

    /**
     * Looks up the slice colour for a class through the colour service; handed to the dataset
     * builder as its class colour function.
     */
    private Color getClassColor(String className) {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        return LiveActionColorUtils.getColor(colorsService, className);
    }

    /**
     * Re-resolves nested mode for a new policy and redraws, while setting the same name again does
     * nothing. Here nested mode needs only that class-default carries exactly one nesting.
     */
    public void setPolicyName(String policyName) {
        if (!Objects.equals(mainPolicyName, policyName)) {
            mainPolicyName = policyName;
            // Nested state is cleared first, so a policy without a single class-default nesting is
            // charted directly.
            nestedPolicyName = null;
            nestedShaping = null;

            ConfigModel model = editor.getConfigModel();
            if (policyName != null && model.hasPolicy(policyName)) {
                Mapping mapping = new Mapping(policyName, "class-default");
                List<Nesting> nestings = model.getNestingsForMapping(mapping);
                if (nestings.size() == 1) {
                    Nesting nesting = nestings.get(0);
                    nestedPolicyName = nesting.getChildPolicyName();
                    nestedShaping = model.getShaping(mapping);
                }
            }

            update();
        }
    }

    /**
     * Switches the interface whose speed sets the bandwidth base; an equal port skips the redraw.
     */
    public void setServicePort(InterfaceServicePort servicePort) {
        if (!Objects.equals(this.servicePort, servicePort)) {
            this.servicePort = servicePort;

            update();
        }
    }

    /**
     * Compute queueing allocation.
     *
     * @param totalKbps                 Interface speed in kbps.
     * @param allocatableKbps           Allocatable bandwidth in kbps, the amount of bandwidth that can be allocated in queuings.
     * @param restricted                Restricted bandwidth in kbps.
     * @param classColorFunction        Function that returns color for a class name.
     */
    public static Dataset createQueuingAllocatedDataset(final long totalKbps,              // from interface
            final long allocatableKbps,
            final Long restricted,
            final ConfigModel model,
            final String policyName,
            final Function<String, Color> classColorFunction
    ) {
        // Builds slices in a fixed order: Restricted if given, then classes with fixed rates in
        // mapping order, then classes sized from what is left, then Available. Fixed rates are
        // taken first because percent-remaining and remaining-ratio shares are computed from the
        // bandwidth those rates leave over.
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(policyName);
        ValidationUtils.checkNull(classColorFunction);

        final Dataset dataset = new Dataset();

        // A null restricted value adds no slice; a negative one is drawn as zero.
        if (restricted != null) {
            Datum datum = new Datum(0, Math.max(0, restricted), "Restricted", false, null);
            datum.getGc().setFillColor(Color.DARK_GRAY);
            dataset.addDatum(datum);
        }

        // availableKbps is reduced by every class slice in both passes; whatever remains becomes
        // the Available slice.
        long availableKbps = allocatableKbps;
        long totalRemainingRatio = 0;

        List<Mapping> mappings = model.getMappingsForPolicy(policyName);
        // Checked up front because mappings without queueing join the ratio split only if some
        // class in the policy uses remaining ratio.
        boolean hasRemainingRatio = hasRemainingRatio(mappings, model);

        // Insertion order keeps the second-pass slices in mapping order.
        Map<Mapping, List<ClassBasedQueueing>> postProcessQueueingsMap = new LinkedHashMap<>();

        for (Mapping mapping : mappings) {
            // Stays null when a mapping has no fixed-rate queueing, so no slice is added for it in
            // this pass.
            Long allocatedKbps = null;
            List<Queueing> queueings = model.getQueueings(mapping);
            if (!queueings.isEmpty()) {
                for (Queueing queueing : queueings) {
                    if (queueing instanceof PriorityQueueing) {
                        PriorityQueueing pq = (PriorityQueueing) queueing;
                        PriorityQueueing.RateUnit rateUnit = pq.getRateUnit();
                        // A priority queue without a unit adds nothing, and a missing rate counts
                        // as zero. Several queueings on one mapping add up: priority at 10 percent
                        // of 1000 kbps plus bandwidth at 50 kbps gives 150 kbps.
                        if (rateUnit != null) {
                            switch (rateUnit) {
                                case KBPS:
                                    allocatedKbps = addAllocatedKbps(allocatedKbps, (pq.getRate() != null) ? pq.getRate() : 0);
                                    break;
                                case PERCENT:
                                    long allocatedPercent = (pq.getRate() != null) ? pq.getRate() : 0;
                                    allocatedKbps = addAllocatedKbps(allocatedKbps, allocatedPercent * totalKbps / 100);
                                    break;
                            }
                        }
                    } else if (queueing instanceof ClassBasedQueueing) {
                        ClassBasedQueueing cbq = (ClassBasedQueueing) queueing;
                        // Fixed kbps and percent-of-interface rates are summed now.
                        // Percent-remaining and remaining-ratio queueings are deferred to the
                        // second pass, and their ratio weights are totalled for the split.
                        switch (cbq.getRateUnit()) {
                            case KBPS:
                                allocatedKbps = addAllocatedKbps(allocatedKbps, cbq.getRate());
                                break;
                            case PERCENT:
                                allocatedKbps = addAllocatedKbps(allocatedKbps, cbq.getRate() * totalKbps / 100);
                                break;
                            case PERCENT_REMAINING:
                                List<ClassBasedQueueing> classBasedQueueings =
                                        postProcessQueueingsMap.computeIfAbsent(mapping, m -> new ArrayList<>());
                                classBasedQueueings.add(cbq);
                                break;
                            case REMAINING_RATIO:
                                totalRemainingRatio += cbq.getRate();
                                classBasedQueueings =
                                        postProcessQueueingsMap.computeIfAbsent(mapping, m -> new ArrayList<>());
                                classBasedQueueings.add(cbq);
                                break;
                        }
                    }
                }
            } else {
                // a mapping without queueing gets one share of the remaining ratio
                if (hasRemainingRatio) {
                    // The empty list marks the mapping for a one-share split in the second pass.
                    // If no class uses remaining ratio, such a mapping gets no slice and its
                    // bandwidth stays in Available.
                    postProcessQueueingsMap.put(mapping, CollectionUtils.emptyImmutableList());
                    totalRemainingRatio += 1;
                }
            }

            // A mapping with both fixed and deferred queueings gets a slice here and another in
            // the second pass.
            if (allocatedKbps != null) {
                Datum datum = createClassDatum(mapping.getClassName(), allocatedKbps, classColorFunction);
                dataset.addDatum(datum);
                availableKbps -= allocatedKbps;
            }
        }

        // Process percent remaining and remaining ratio
        long totalRemainingKbps = availableKbps;
        // totalRemainingKbps is fixed before this loop, so every share uses the same base even as
        // availableKbps shrinks. For example, with 1000 kbps allocatable and 300 kbps taken in the
        // first pass, a ratio-3 class and a class without queueing (total ratio 4) get round(3/4 x
        // 700) = 525 and round(1/4 x 700) = 175, leaving 0 available. A 50 percent-remaining class
        // would get 350.
        for (Map.Entry<Mapping, List<ClassBasedQueueing>> entry : postProcessQueueingsMap.entrySet()) {
            Mapping mapping = entry.getKey();
            List<ClassBasedQueueing> classBasedQueueings = entry.getValue();
            Long allocatedKbps = null;
            if (!classBasedQueueings.isEmpty()) {
                for (ClassBasedQueueing cbq : classBasedQueueings) {
                    switch (cbq.getRateUnit()) {
                        case PERCENT_REMAINING:
                            allocatedKbps = addAllocatedKbps(allocatedKbps, cbq.getRate() * totalRemainingKbps / 100);
                            break;
                        case REMAINING_RATIO:
                            // The ratio share is computed in float and rounded, so the shares need
                            // not add up exactly to the remaining kbps.
                            allocatedKbps = addAllocatedKbps(allocatedKbps,
                                    Math.round((float) cbq.getRate() / totalRemainingRatio * totalRemainingKbps));
                            break;
                    }
                }
            } else {
                // mapping without queueing uses a ratio of one
                allocatedKbps = addAllocatedKbps(allocatedKbps,
                        Math.round((float) 1 / totalRemainingRatio * totalRemainingKbps));
            }

            if (allocatedKbps != null) {
                Datum datum = createClassDatum(mapping.getClassName(), allocatedKbps, classColorFunction);
                dataset.addDatum(datum);
                availableKbps -= allocatedKbps;
            }
        }

        // Fixed rates above the allocatable amount, or remaining shares that together exceed what
        // was left, drive availableKbps below zero; the slice is then drawn as zero.
        Datum datum = new Datum(0, Math.max(0, availableKbps), "Available", false, null);
        datum.getGc().setFillColor(Color.WHITE);
        dataset.addDatum(datum);

        return dataset;

    }

    /**
     * Returns true at the first class-based queueing that uses remaining ratio; an empty list
     * gives false.
     */
    private static boolean hasRemainingRatio(List<Mapping> mappings, ConfigModel configModel) {
        ValidationUtils.checkNull(mappings);
        ValidationUtils.checkNull(configModel);

        for (Mapping mapping : mappings) {
            for (Queueing queueing : configModel.getQueueings(mapping)) {
                if (queueing instanceof ClassBasedQueueing &&
                    ((ClassBasedQueueing) queueing).getRateUnit() == ClassBasedQueueing.RateUnit.REMAINING_RATIO) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds one class slice labelled with the class name and coloured by the function; negative
     * kbps are drawn as zero.
     */
    private static Datum createClassDatum(String className, long allocatedKbps, Function<String, Color> classColorFunction) {
        ValidationUtils.checkNull(className);
        ValidationUtils.checkNull(classColorFunction);

        Datum datum = new Datum(0, Math.max(0, allocatedKbps), className, true, null);
        datum.getGc().setFillColor(classColorFunction.apply(className));
        return datum;
    }

    /**
     * Sums rates on a mapping while letting null mean nothing allocated yet, so a mapping with a
     * zero rate still gets a slice and one with no fixed rate gets none.
     */
    private static long addAllocatedKbps(Long allocatedKbps, long kbps) {
        if (allocatedKbps != null) {
            return allocatedKbps + kbps;
        } else {
            return kbps;
        }
    }

    /**
     * Handles each config change by kind, redrawing only when it touches the charted policy, its
     * nested child, their mappings or the charted interface. Change kinds not listed here are
     * ignored.
     */
    private class ConfigListener implements ConfigChangeListener {

        @Override
        public void configChanged(ConfigChangeEvent e) {

            ChangeOp change = e.getChange();
            // Replacing an interface can change its speed, which is the base of every percent
            // rate. It matters only for the port being charted, and only while the main policy
            // still exists in the new model.
            if (change instanceof ReplaceInterfaceOp) {
                ReplaceInterfaceOp op = (ReplaceInterfaceOp) change;
                String interfaceName = op.getInterface().getName();
                ConfigModel newModel = e.getNewModel();
                // A speed change on the current interface redraws the chart.
                if (mainPolicyName != null &&
                    newModel.hasPolicy(mainPolicyName) &&
                    servicePort != null &&
                    servicePort.getName().equals(interfaceName)
                ) {
                    update();
                }

            } else if (change instanceof AddPolicyOp) {
                AddPolicyOp op = (AddPolicyOp) change;
                if (Objects.equals(mainPolicyName, op.getPolicy().getName())) {
                    update();
                }

            } else if (change instanceof RemovePolicyOp) {
                RemovePolicyOp op = (RemovePolicyOp) change;
                if (Objects.equals(mainPolicyName, op.getPolicyName())) {
                    update();
                }

            } else if (change instanceof RenamePolicyOp) {
                // Renames update only the stored names, so later events still match. No redraw is
                // done, since slice labels come from class names rather than policy names.
                RenamePolicyOp op = (RenamePolicyOp) change;
                if (Objects.equals(mainPolicyName, op.getOldName())) {
                    mainPolicyName = op.getNewName();
                }
                if (Objects.equals(nestedPolicyName, op.getOldName())) {
                    nestedPolicyName = op.getNewName();
                }

            } else if (change instanceof AddServicePolicyOp) {
                AddServicePolicyOp op = (AddServicePolicyOp) change;
                if (Objects.equals(mainPolicyName, op.getServicePolicy().getPolicyName())) {
                    update();
                }

            } else if (change instanceof RemoveServicePolicyOp) {
                // Any service policy removal redraws, whatever policy it names.
                update();

            } else if (change instanceof AddNestingOp) {
                // Re-reads class-default's nestings from the editor's current model. Exactly one
                // sets nested mode with the class-default shaping, and anything else falls back to
                // charting the main policy.
                AddNestingOp op = (AddNestingOp) change;
                ConfigModel model = editor.getConfigModel();
                if (Objects.equals(mainPolicyName, op.getNesting().getParentPolicyName())) {
                    Mapping mapping = new Mapping(mainPolicyName, "class-default");
                    List<Nesting> nestings = model.getNestingsForMapping(mapping);
                    if (nestings.size() == 1) {
                        Nesting nesting = nestings.get(0);
                        nestedPolicyName = nesting.getChildPolicyName();
                        nestedShaping = model.getShaping(mapping);
                    } else {
                        nestedPolicyName = null;
                        nestedShaping = null;
                    }
                    update();
                }

            } else if (change instanceof RemoveNestingOp) {
                // Same re-resolution as for an added nesting, so removing the only child returns
                // the chart to the main policy.
                RemoveNestingOp op = (RemoveNestingOp) change;
                ConfigModel model = editor.getConfigModel();
                if (Objects.equals(mainPolicyName, op.getNesting().getParentPolicyName())) {
                    Mapping mapping = new Mapping(mainPolicyName, "class-default");
                    List<Nesting> nestings = model.getNestingsForMapping(mapping);
                    if (nestings.size() == 1) {
                        Nesting nesting = nestings.get(0);
                        nestedPolicyName = nesting.getChildPolicyName();
                        nestedShaping = model.getShaping(mapping);
                    } else {
                        nestedPolicyName = null;
                        nestedShaping = null;
                    }
                    update();
                }

            } else if (change instanceof RenameClassOp) {
                // A rename whose new name is not a mapping of the charted policy leaves the chart
                // alone.
                RenameClassOp op = (RenameClassOp) change;
                ConfigModel model = editor.getConfigModel();
                // Looks up the new class name in the policy currently charted, the child one if
                // present.
                if (nestedPolicyName != null) {
                    if (model.hasMapping(new Mapping(nestedPolicyName, op.getNewName()))) {
                        update();
                    }
                } else if (mainPolicyName != null) {
                    if (model.hasMapping(new Mapping(mainPolicyName, op.getNewName()))) {
                        update();
                    }
                }

            } else if (change instanceof AddMappingOp) {
                // Mapping additions, insertions and removals redraw when they belong to either the
                // main or the nested policy.
                AddMappingOp op = (AddMappingOp) change;
                Mapping mapping = op.getMapping();
                if (Objects.equals(mainPolicyName, mapping.getPolicyName()) ||
                    Objects.equals(nestedPolicyName, mapping.getPolicyName())) {
                    update();
                }

            } else if ((Object) change instanceof InsertMappingOp) {
                InsertMappingOp op = (InsertMappingOp) (Object) change;
                Mapping mapping = op.getMapping();
                if (Objects.equals(mainPolicyName, mapping.getPolicyName()) ||
                    Objects.equals(nestedPolicyName, mapping.getPolicyName())) {
                    update();
                }
            } else if (change instanceof RemoveMappingOp) {
                RemoveMappingOp op = (RemoveMappingOp) change;
                Mapping mapping = op.getMapping();
                if (Objects.equals(mainPolicyName, mapping.getPolicyName()) ||
                    Objects.equals(nestedPolicyName, mapping.getPolicyName())) {
                    update();
                }

            } else if (change instanceof AddQueueingOp || change instanceof RemoveQueueingOp) {
                // Queueing edits change slice sizes, so they redraw under the same policy test as
                // mapping edits.
                Mapping mapping = change instanceof AddQueueingOp ?
                        ((AddQueueingOp) change).getMapping() : ((RemoveQueueingOp) change).getMapping();
                if (Objects.equals(mainPolicyName, mapping.getPolicyName()) ||
                    Objects.equals(nestedPolicyName, mapping.getPolicyName())) {
                    update();
                }
            } else if (change instanceof ChangeShapingOp) {
                // Shaping matters only in nested mode, where class-default shaping sets the
                // child's bandwidth base. The new shaping is taken from the change itself rather
                // than re-read from the model.
                if (nestedPolicyName != null) {
                    ChangeShapingOp op = (ChangeShapingOp) change;
                    Mapping mapping = op.getMapping();
                    if (mapping.getPolicyName().equals(mainPolicyName) && mapping.getClassName().equals("class-default")) {
                        nestedShaping = op.getShaping();
                        update();
                    }
                }
            }
        }
    }
}
