/*
 * Runs the same transform-then-delegate chain as StackedChangeTransformer, but each simple change
 * also receives a Context giving its position within the nested compound changes being processed.
 * A Context is a linked chain: the compound holding the change, the index within it, and the
 * Context of that compound within its own parent. The public entry points start from a null
 * Context. getFirstSimpleChangeContext and getNextSimpleChangeContext walk that chain, so a
 * subclass can look at the next simple change before deciding how to rewrite the current one.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.CompoundChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.SanityChangeValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class StackedContextChangeTransformer implements ChangeTransformer {
    /**
     * Immutable position. The index may range from -1 to the number of parts, where an index equal
     * to the number of parts means past the end.
     */
    protected static final class Context {
        private final Context parent;
        private final CompoundChangeOp change;
        private final int index;

        public Context(Context parent, CompoundChangeOp change, int index) {
            if (change == null)
                throw new IllegalArgumentException("change is null");
            if (index < -1 || index > change.getChangeOps().size())
                throw new IllegalArgumentException("index out of bounds");

            this.parent = parent;
            this.change = change;
            this.index = index;
        }

        public Context getParent() {
            return parent;
        }

        public CompoundChangeOp getChange() {
            return change;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Returns a new Context rather than changing this one, because Contexts are shared as
         * parents by nested ones.
         */
        public Context incrementIndex() {
            return new Context(parent, change, index + 1);
        }

        @Override
        public String toString() {
            return "Context[parent=" + parent + ",change=" + change + ",index=" + index + "]";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof Context))
                return false;
            Context c = (Context) o;
            // Equality compares the whole parent chain by value, and getNextSimpleChangeContext
            // relies on this.
            return Objects.equals(parent, c.parent) && Objects.equals(change, c.change) && index == c.index;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(parent) ^ Objects.hashCode(change) ^ index;
        }
    }

    private final ChangeTransformer nextTransformer;
    private ChangeValidator parentValidator = new SanityChangeValidator();

    public StackedContextChangeTransformer() {
        this(null);
    }

    public StackedContextChangeTransformer(ChangeTransformer nextTransformer) {
        this.nextTransformer = nextTransformer != null ? nextTransformer : new NoOpChangeTransformer();
    }

    @Override
    public final boolean isValidChange(ConfigModel model, ChangeOp change) {
        return checkValidChange(model, change).getValue();
    }

    @Override
    public final AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ChangeOp change) {
        // Top-level calls start with no enclosing compound, so a lookahead from them finds
        // nothing.
        return checkValidChange(model, change, null);
    }

    @Override
    public final ChangeOp transformChange(ConfigModel model, ChangeOp change) throws InvalidChangeException {
        return transformChange(model, change, null);
    }

    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ChangeOp change, Context context) {
        AnnotatedBoolean<InvalidChangeException> check = parentValidator.checkValidChange(model, change);
        if (!check.getValue()) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("parent validation failed", check.getAnnotation()));
        }

        if (change instanceof CompoundChangeOp) {
            CompoundChangeOp compoundOp = (CompoundChangeOp) change;
            List<ChangeOp> changes = compoundOp.getChangeOps();
            if (changes.isEmpty()) {
                return AnnotatedBoolean.getTrue();
            } else if (changes.size() == 1) {
                // Each part gets a Context that holds the original compound, so a lookahead sees
                // the parts as submitted, not their transformed forms.
                return checkValidChange(model, changes.get(0), new Context(context, compoundOp, 0));
            } else {
                try {
                    // would be easy if we could always get the validator and transformer for the next
                    // change only by examining the change itself but we have context...
                    ConfigModel temp = model;
                    for (int i = 0; i < changes.size(); ++i) {
                        ChangeOp op = changes.get(i);
                        // A part is valid if it transforms without an exception; all but the last
                        // transformed part are applied to the temporary model.
                        op = transformChange(temp, op, new Context(context, compoundOp, i));
                        if (i < changes.size() - 1) {
                            temp = op.performChange(temp);
                        }
                    }
                    return AnnotatedBoolean.getTrue();
                } catch (InvalidChangeException ice) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("compound change component validation failed", ice));
                }
            }
        }

        if (!isValidSimpleChange(model, change, context)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("simple change validation failed"));
        }

        try {
            change = transformSimpleChange(model, change, context);
            return nextTransformer.checkValidChange(model, change);
        } catch (InvalidChangeException ice) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("stacked transformer validation failed", ice));
        }
    }

    protected final ChangeOp transformChange(ConfigModel model, ChangeOp change, Context context) throws InvalidChangeException {
        AnnotatedBoolean<InvalidChangeException> check = parentValidator.checkValidChange(model, change);
        if (!check.getValue()) {
            throw new InvalidChangeException("validation failed: " + check.getAnnotation().getMessage(), check.getAnnotation());
        }

        if (change instanceof CompoundChangeOp) {
            CompoundChangeOp compoundOp = (CompoundChangeOp) change;
            List<ChangeOp> changes = compoundOp.getChangeOps();
            if (changes.isEmpty()) {
                return change;
            } else if (changes.size() == 1) {
                // A one-part compound stays wrapped in a compound, and its part still receives a
                // Context pointing into it.
                return new CompoundChangeOp(transformChange(model, changes.get(0), new Context(context, compoundOp, 0)));
            } else {
                ConfigModel temp = model;
                List<ChangeOp> transformedChanges = new ArrayList<>();
                for (int i = 0; i < changes.size(); ++i) {
                    ChangeOp op = changes.get(i);
                    op = transformChange(temp, op, new Context(context, compoundOp, i));
                    transformedChanges.add(op);
                    if (i < changes.size() - 1) {
                        temp = op.performChange(temp);
                    }
                }

                return new CompoundChangeOp(transformedChanges);
            }
        }

        change = transformSimpleChange(model, change, context);
        // The next transformer gets no Context; only this class's own recursion carries it.
        change = nextTransformer.transformChange(model, change);
        return change;
    }

    protected abstract boolean isValidSimpleChange(ConfigModel model, ChangeOp change, Context context);

    protected abstract ChangeOp transformSimpleChange(ConfigModel model, ChangeOp change, Context context) throws InvalidChangeException;

    /**
     * Returns the op at the next simple position, or null when context is null or the walk runs
     * past the outermost compound.
     */
    protected static ChangeOp getNextSimpleChange(Context context) {
        context = getNextSimpleChangeContext(context);
        return context == null ? null : context.getChange().getChangeOps().get(context.getIndex());
    }

    /**
     * If context already points at a simple change, the walk moves past it. Otherwise, when it
     * points at a compound or past an end, the first simple change at or after it is the answer.
     * Example: for C=[A, D=[B, E]], A's Context (null,C,0) leads to (null,C,1), which descends to
     * B. B's Context ((null,C,1),D,0) leads to E. E's Context leads to (D,2), past the end, then
     * to (null,C,2), past the end with no parent, so the result is null.
     */
    protected static Context getNextSimpleChangeContext(Context context) {
        if (context == null)
            return null;
        Context first = getFirstSimpleChangeContext(context);
        if (!context.equals(first))
            return first;
        else
            return getFirstSimpleChangeContext(context.incrementIndex());
    }

    /**
     * Descends into a compound found at the current index, climbs to the parent's next index when
     * past an end, and returns null for a negative index or past the outermost end. An empty
     * compound at the index yields a child Context already past its end, which then climbs on to
     * the parent's next index.
     */
    protected static Context getFirstSimpleChangeContext(Context context) {
        if (context == null)
            return null;
        List<ChangeOp> changes = context.getChange().getChangeOps();
        int index = context.getIndex();
        if (index < 0) {
            return null;
        } else if (index >= changes.size()) {
            Context parent = context.getParent();
            return parent == null ? null : getFirstSimpleChangeContext(parent.incrementIndex());
        } else {
            ChangeOp change = changes.get(index);
            return change instanceof CompoundChangeOp ? getFirstSimpleChangeContext(new Context(context, (CompoundChangeOp) change, 0)) : context;
        }
    }

}
