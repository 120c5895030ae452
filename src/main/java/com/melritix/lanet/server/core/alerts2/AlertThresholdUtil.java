/*
 * Compares two numbers of possibly different boxed types by picking the more precise of their two
 * classes and using that class's comparator. Both maps are filled in one static block from one
 * ordered list, so a class's rank is its list index and each ranked class also has a comparator.
 * getMostPreciseClass looks up both ranks and throws for any class outside Double, Float, Long and
 * Integer.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AlertThresholdUtil {
    private static final NumberComparatorImpl<Double> DOUBLE_NUMBER_COMPARATOR = new NumberComparatorImpl<>(Double.class, Number::doubleValue);
    private static final NumberComparatorImpl<Float> FLOAT_NUMBER_COMPARATOR = new NumberComparatorImpl<>(Float.class, Number::floatValue);
    private static final NumberComparatorImpl<Long> LONG_NUMBER_COMPARATOR = new NumberComparatorImpl<>(Long.class, Number::longValue);
    private static final NumberComparatorImpl<Integer> INTEGER_NUMBER_COMPARATOR = new NumberComparatorImpl<>(Integer.class, Number::intValue);

    // Rank of each supported class; a smaller rank means a more precise class.
    private static final Map<Class<? extends Number>, Integer> NUMBER_RANK_MAP;
    /**
     * Keyed by exact runtime class, so other Number types such as BigDecimal or Short find no
     * comparator here.
     */
    public static final Map<Class<? extends Number>, Comparator<Number>> NUMBER_COMPARATOR_MAP;

    static {
        ImmutableMapBuilder<Class<? extends Number>, Integer> rankBuilder = new ImmutableMapBuilder<>();
        ImmutableMapBuilder<Class<? extends Number>, Comparator<Number>> comparatorBuilder = new ImmutableMapBuilder<>();

        // List order sets the ranks: Double 0, Float 1, Long 2, Integer 3; reordering changes
        // which conversion is used for mixed pairs.
        List<NumberComparatorImpl<?>> orderedNumberComparators = Arrays.asList(
                DOUBLE_NUMBER_COMPARATOR,
                FLOAT_NUMBER_COMPARATOR,
                LONG_NUMBER_COMPARATOR,
                INTEGER_NUMBER_COMPARATOR
        );
        for (int i = 0; i < orderedNumberComparators.size(); i++) {
            NumberComparatorImpl<?> numberComparator = orderedNumberComparators.get(i);
            rankBuilder.put(numberComparator.getComparableClass(), i);
            comparatorBuilder.put(numberComparator.getComparableClass(), numberComparator);
        }
        NUMBER_RANK_MAP = rankBuilder.freeze();
        NUMBER_COMPARATOR_MAP = comparatorBuilder.freeze();
    }

    /**
     * Example: Integer 90 and Double 100.0 have ranks 3 and 0, so Double.class is returned and
     * both are compared as doubles.
     */
    public static Class<? extends Number> getMostPreciseClass(Number number1, Number number2) throws IllegalArgumentException {
        ValidationUtils.checkNull(number1);
        ValidationUtils.checkNull(number2);

        Class<? extends Number> class1 = number1.getClass();
        Class<? extends Number> class2 = number2.getClass();
        Integer rank1 = NUMBER_RANK_MAP.get(class1);
        Integer rank2 = NUMBER_RANK_MAP.get(class2);

        // Unranked classes are rejected here with a message naming whichever operand or operands
        // are unsupported.
        if (rank1 == null && rank2 == null) {
            throw new IllegalArgumentException("Unsupported classes for " + class1.getSimpleName() + " and " + class2.getSimpleName());
        } else if (rank1 == null) {
            throw new IllegalArgumentException("Unsupported class " + class1.getSimpleName());
        } else if (rank2 == null) {
            throw new IllegalArgumentException("Unsupported class " + class2.getSimpleName());
        }

        // Equal ranks mean the same class, so returning class2 then is equivalent; Long with Float
        // yields Float, rank 1 beating 2.
        if (rank1 < rank2) {
            return class1;
        } else {
            return class2;
        }
    }
}
