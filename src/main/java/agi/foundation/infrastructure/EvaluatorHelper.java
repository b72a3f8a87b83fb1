package agi.foundation.infrastructure;

import agi.foundation.IEvaluator;
import agi.foundation.time.IAvailability;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.Arrays;
import java.util.List;

/**
 * Helpers over several evaluators at once. Null entries are skipped.
 */
public final class EvaluatorHelper {
    private EvaluatorHelper() {
    }

    /**
     * Determines whether every evaluator is available at a time.
     *
     * @param date The time.
     * @param evaluators The evaluators.
     * @return true if all are available.
     */
    public static boolean allEvaluatorsAreAvailable(JulianDate date, IAvailability... evaluators) {
        return allEvaluatorsAreAvailable(date, Arrays.asList(evaluators));
    }

    /**
     * Determines whether every evaluator is available at a time.
     *
     * @param date The time.
     * @param evaluators The evaluators.
     * @return true if all are available.
     */
    public static boolean allEvaluatorsAreAvailable(JulianDate date, Iterable<? extends IAvailability> evaluators) {
        for (IAvailability evaluator : evaluators) {
            if (evaluator != null && !evaluator.isAvailable(date)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines whether every evaluator is thread-safe.
     *
     * @param evaluators The evaluators.
     * @return true if all are thread-safe.
     */
    public static boolean allEvaluatorsAreThreadSafe(IThreadAware... evaluators) {
        return allEvaluatorsAreThreadSafe(Arrays.asList(evaluators));
    }

    /**
     * Determines whether every evaluator is thread-safe.
     *
     * @param evaluators The evaluators.
     * @return true if all are thread-safe.
     */
    public static boolean allEvaluatorsAreThreadSafe(Iterable<? extends IThreadAware> evaluators) {
        for (IThreadAware evaluator : evaluators) {
            if (evaluator != null && !evaluator.getIsThreadSafe()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines whether any evaluator changes with time.
     *
     * @param evaluators The evaluators.
     * @return true if at least one is time-varying.
     */
    public static boolean anyEvaluatorIsTimeVarying(IIsTimeVarying... evaluators) {
        return anyEvaluatorIsTimeVarying(Arrays.asList(evaluators));
    }

    /**
     * Determines whether any evaluator changes with time.
     *
     * @param evaluators The evaluators.
     * @return true if at least one is time-varying.
     */
    public static boolean anyEvaluatorIsTimeVarying(Iterable<? extends IIsTimeVarying> evaluators) {
        for (IIsTimeVarying evaluator : evaluators) {
            if (evaluator != null && evaluator.getIsTimeVarying()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the intervals within the considered ones where all evaluators are available. Each
     * evaluator narrows the result of the one before.
     *
     * @param consideredIntervals The intervals to consider.
     * @param evaluators The evaluators.
     * @return The intervals where all are available.
     */
    public static TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals, IAvailability... evaluators) {
        return getAvailabilityIntervals(consideredIntervals, Arrays.asList(evaluators));
    }

    /**
     * Gets the intervals within the considered ones where all evaluators are available. Each
     * evaluator narrows the result of the one before.
     *
     * @param consideredIntervals The intervals to consider.
     * @param evaluators The evaluators.
     * @return The intervals where all are available.
     */
    public static TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals, Iterable<? extends IAvailability> evaluators) {
        TimeIntervalCollection result = consideredIntervals;
        for (IAvailability evaluator : evaluators) {
            if (evaluator != null) {
                result = evaluator.getAvailabilityIntervals(result);
            }
        }
        return result;
    }

    /**
     * Closes every evaluator of a collection.
     *
     * @param evaluators The evaluators; null is ignored.
     */
    public static void dispose(Iterable<? extends IEvaluator> evaluators) {
        if (evaluators != null) {
            for (IEvaluator evaluator : evaluators) {
                if (evaluator != null) {
                    evaluator.close();
                }
            }
        }
    }

    /**
     * Replaces every item of a list by {@link CopyContext#updateReference(Object)}.
     *
     * @param <T> The type of the items.
     * @param collection The list to update in place.
     * @param context The copy context.
     */
    public static <T> void updateCollectionReferences(List<T> collection, CopyContext context) {
        for (int i = 0; i < collection.size(); i++) {
            collection.set(i, context.updateReference(collection.get(i)));
        }
    }
}
