package com.melritix.lanet.commons.concurrent;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * Utility methods for {@code Atomic} classes.
 */
public class AtomicUtils {

    /**
     * Applies the ({@code AtomicReference}) {@code changeFunction} to the object {@code changedObject} guaranteeing atomicity of the change.
     * <p>
     * The {@code changeFunction} must change the object {@code changedObject} and must return the same object passed as a parameter if corresponding
     * changes were already applied (to avoid infinite loop during retries) and can return a new object only if Change has not been already applied.
     *
     * @param changedObject Object to be modified by {@code changeFunction}
     * @param changeFunction A function which changes the object passed as a parameter
     * @param <T> The class of the object contained inside an {@code AtomicReference}
     * @return The object changed and hold in {@code AtomicReference}, it could be equals to {@code changedObject} (same references) if no change has been applied.
     */
    public static <T> T applyChanges(AtomicReference<T> changedObject, Function<T, T> changeFunction) {
        ValidationUtils.checkAllNull(changedObject, changeFunction);

        T currentObject;
        T potentiallyNewObject;

        // Lock-free retry loop: read the current reference, apply the function, then publish with
        // compareAndSet. If another thread replaced the reference in between, the CAS fails and
        // the function runs again on the newer object, so it may run several times and must not
        // have other side effects.
        do {
            currentObject = changedObject.get();

            // Apply change function to the object (obtained in last iteration of do loop)
            potentiallyNewObject = changeFunction.apply(currentObject);

        } while (potentiallyNewObject != currentObject && !changedObject.compareAndSet(currentObject, potentiallyNewObject));

        // This is either the object this call installed, or the unchanged current object when the
        // function made no change.
        return potentiallyNewObject;
    }

    /**
     * Applies the ({@code AtomicReference}) {@code changeFunction} to the object {@code changedObject} guaranteeing atomicity of the change.
     * <p>
     * The {@code changeFunction} must change the object {@code changedObject} and must return the same object passed as a parameter if corresponding
     * changes were already applied (to avoid infinite loop during retries) and can return a new object only if Change has not been already applied.<br>
     * If during its execution the FunctionthrowException throws an exception then {@code changedObject} will not be modified.
     *
     * @param changedObject Object to be modified by {@code changeFunction}
     * @param changeFunction A function which changes the object passed as a parameter
     * @param <T> The class of the object contained inside an {@code AtomicReference}
     * @return The object changed and hold in {@code AtomicReference}, it could be equals to {@code changedObject} (same references) if no change has been applied.
     */
    public static <T> T applyChangesWithFunctionThrowsException(AtomicReference<T> changedObject, AtomicUtils.FunctionThrowsException<T, T> changeFunction)
            throws InvalidChangeException {
        ValidationUtils.checkAllNull(changedObject, changeFunction);

        T currentObject;
        T potentiallyNewObject;

        // Same retry loop; an InvalidChangeException from the function leaves the loop before any
        // compareAndSet, so the reference keeps its old value.
        do {
            currentObject = changedObject.get();

            // Apply change function to the object (obtained in last iteration of do loop)
            potentiallyNewObject = changeFunction.apply(currentObject);

        } while (potentiallyNewObject != currentObject && !changedObject.compareAndSet(currentObject, potentiallyNewObject));

        return potentiallyNewObject;
    }

    /**
     * Needed because java.util.function.Function cannot declare the checked
     * InvalidChangeException.
     */
    @FunctionalInterface
    public static interface FunctionThrowsException<T, R> {
        R apply(T t) throws InvalidChangeException ;
    }

}
