/*
 * Base for a chain of change transformers: each one transforms a change and then hands the result
 * to the next transformer, which defaults to a no-op one when none is given. Every change is first
 * checked by a SanityChangeValidator. Compound changes are split, and each part is transformed
 * against the model as left by the earlier transformed parts; nested compounds are handled by
 * recursion. Simple changes go through the subclass hooks isValidSimpleChange and
 * transformSimpleChange before reaching the next transformer.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.CompoundChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.SanityChangeValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class StackedChangeTransformer implements ChangeTransformer {
    private final ChangeTransformer nextTransformer;
    /**
     * Checks every change, simple or compound, before any transformation.
     */
    private ChangeValidator parentValidator = new SanityChangeValidator();

    public StackedChangeTransformer() {
        this(null);
    }

    public StackedChangeTransformer(ChangeTransformer nextTransformer) {
        // A null next transformer is replaced, so the chain always has an end to delegate to.
        this.nextTransformer = nextTransformer != null ? nextTransformer : new NoOpChangeTransformer();
    }

    @Override
    public final boolean isValidChange(ConfigModel model, ChangeOp change) {
        return checkValidChange(model, change).getValue();
    }

    @Override
    public final AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ChangeOp change) {
        AnnotatedBoolean<InvalidChangeException> check = parentValidator.checkValidChange(model, change);
        if (!check.getValue()) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("parent validation failed", check.getAnnotation()));
        }

        if (change instanceof CompoundChangeOp) {
            List<ChangeOp> changes = ((CompoundChangeOp) change).getChangeOps();
            if (changes.isEmpty()) {
                return AnnotatedBoolean.getTrue();
            } else if (changes.size() == 1) {
                // A one-part compound is checked exactly as its single part.
                return checkValidChange(model, changes.get(0));
            } else {
                try {
                    // would be easy if we could always get the validator and transformer for the next
                    // change only by examining the change itself but we have context...
                    ConfigModel temp = model;
                    for (Iterator<ChangeOp> iter = changes.iterator(); iter.hasNext(); ) {
                        ChangeOp op = iter.next();
                        // A part counts as valid if it transforms without an exception. Its
                        // transformed form is applied to the temporary model, so the next part is
                        // checked against the state it would meet.
                        op = transformChange(temp, op);
                        // The last part's resulting model is never used, so performChange is
                        // skipped for it.
                        if (iter.hasNext()) {
                            temp = op.performChange(temp);
                        }
                    }
                    return AnnotatedBoolean.getTrue();
                } catch (InvalidChangeException ice) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("compound change component validation failed", ice));
                }
            }
        }

        if (!isValidSimpleChange(model, change)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("simple change validation failed"));
        }

        try {
            // After this transformer's rewrite, the result is checked by the next transformer in
            // the chain.
            change = transformSimpleChange(model, change);
            return nextTransformer.checkValidChange(model, change);
        } catch (InvalidChangeException ice) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("stacked transformer validation failed", ice));
        }
    }

    @Override
    public final ChangeOp transformChange(ConfigModel model, ChangeOp change) throws InvalidChangeException {
        AnnotatedBoolean<InvalidChangeException> check = parentValidator.checkValidChange(model, change);
        if (!check.getValue()) {
            throw new InvalidChangeException("validation failed", check.getAnnotation());
        }

        if (change instanceof CompoundChangeOp) {
            List<ChangeOp> changes = ((CompoundChangeOp) change).getChangeOps();
            if (changes.isEmpty()) {
                return change;
            } else if (changes.size() == 1) {
                // Unlike the check, a one-part compound stays wrapped in a compound in the result.
                return new CompoundChangeOp(transformChange(model, changes.get(0)));
            } else {
                ConfigModel temp = model;
                List<ChangeOp> transformedChanges = new ArrayList<>();
                for (Iterator<ChangeOp> iter = changes.iterator(); iter.hasNext(); ) {
                    ChangeOp op = iter.next();
                    op = transformChange(temp, op);
                    transformedChanges.add(op);
                    if (iter.hasNext()) {
                        temp = op.performChange(temp);
                    }
                }

                return new CompoundChangeOp(transformedChanges);
            }
        }

        // transformSimpleChange may return a compound, and the next transformer receives it as a
        // whole.
        change = transformSimpleChange(model, change);
        change = nextTransformer.transformChange(model, change);
        return change;
    }

    /**
     * Called only from checkValidChange for simple changes, before transformSimpleChange.
     */
    protected abstract boolean isValidSimpleChange(ConfigModel model, ChangeOp change);

    protected abstract ChangeOp transformSimpleChange(ConfigModel model, ChangeOp change) throws InvalidChangeException;

}
