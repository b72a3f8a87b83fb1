package agi.foundation;

import agi.foundation.coordinates.Cartesian;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.IEvaluatorParameter;
import agi.foundation.infrastructure.IParameterizedEvaluator1;
import agi.foundation.infrastructure.ParameterAction;
import agi.foundation.infrastructure.ParameterEvaluator;
import agi.foundation.infrastructure.ParameterizedMotionEvaluator1;
import agi.foundation.infrastructure.ParameterizedMotionEvaluator2;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Creates and shares evaluators. A callback names the method that creates an evaluator (the
 * declaring object or class, the method name and its parameter types); within one group, the
 * same name and the same callback parameter give the same evaluator object. This is what gives
 * every {@link IEvaluatorParameter} one {@link ParameterEvaluator} per group.
 */
public class EvaluatorGroup {
    private static final Object NO_PARAMETER = new Object();
    private final Map<Key, Object> m_evaluators = new HashMap<>();

    /**
     * Initializes an empty group.
     */
    public EvaluatorGroup() {
    }

    /**
     * Gets the evaluator created by a callback, creating it on the first request.
     *
     * @param <T> The type of the evaluator.
     * @param callback The callback; one built with the no-argument constructor is invoked on every
     *        call.
     * @return The evaluator.
     */
    public <T> T createEvaluator(@Nonnull Callback0<T> callback) {
        if (callback.m_methodName == null) {
            return callback.invoke(this);
        }
        Key key = new Key(callback.m_declaringObjectOrClass, callback.m_methodName, callback.m_parameterTypes, NO_PARAMETER);
        @SuppressWarnings("unchecked")
        T result = (T) m_evaluators.get(key);
        if (result == null) {
            result = callback.invoke(this);
            m_evaluators.put(key, result);
        }
        return result;
    }

    /**
     * Gets the evaluator created by a callback for a parameter, creating it on the first request
     * with that parameter (compared with {@code equals}).
     *
     * @param <T> The type of the evaluator.
     * @param <P> The type of the parameter.
     * @param callback The callback.
     * @param parameter The parameter handed to the callback.
     * @return The evaluator.
     */
    public <T, P> T createEvaluator(@Nonnull Callback1<T, P> callback, P parameter) {
        // A list is copied, so that later changes to the caller's list do not alter the key.
        Object keyParameter = parameter instanceof List ? new ArrayList<Object>((List<?>) parameter) : parameter;
        Key key = new Key(callback.m_declaringObjectOrClass, callback.m_methodName, callback.m_parameterTypes, keyParameter);
        @SuppressWarnings("unchecked")
        T result = (T) m_evaluators.get(key);
        if (result == null) {
            result = callback.invoke(this, parameter);
            m_evaluators.put(key, result);
        }
        return result;
    }

    /**
     * Creates an evaluator in a new group of its own.
     *
     * @param <T> The type of the evaluator.
     * @param callback The callback creating the evaluator.
     * @return The evaluator.
     */
    public static <T> T getOptimized(@Nonnull Callback0<T> callback) {
        return callback.invoke(new EvaluatorGroup());
    }

    /**
     * Removes an evaluator from this group's cache, so that the next request creates a new one.
     *
     * @param evaluator The evaluator to forget.
     */
    public void forgetDependency(IEvaluator evaluator) {
        for (Iterator<Object> it = m_evaluators.values().iterator(); it.hasNext();) {
            if (it.next() == evaluator) {
                it.remove();
            }
        }
    }

    /**
     * Makes an evaluator that takes the value of a parameter at each evaluation: it sets the
     * value on the parameter's evaluator in this group and evaluates. The value stays set, so
     * evaluators that read the same parameter afterwards see it too.
     *
     * @param <TParameter> The type of the parameter.
     * @param <TResult> The type of the result.
     * @param evaluator The evaluator, which must read the parameter through this group.
     * @param parameter The parameter.
     * @return The parameterized evaluator.
     */
    public <TParameter, TResult> IParameterizedEvaluator1<TParameter, TResult> parameterize(@Nonnull IEvaluator1<TResult> evaluator,
            @Nonnull IEvaluatorParameter<TParameter> parameter) {
        return new Parameterized1<TParameter, TResult>(evaluator, parameter.getEvaluator(this));
    }

    /**
     * Makes a scalar evaluator that takes the value of a parameter at each evaluation (see
     * {@link #parameterize(IEvaluator1, IEvaluatorParameter)}).
     *
     * @param <TParameter> The type of the parameter.
     * @param evaluator The scalar evaluator.
     * @param parameter The parameter.
     * @return The parameterized evaluator returning the scalar's value.
     */
    public <TParameter> ParameterizedMotionEvaluator1<TParameter, Double> parameterize(@Nonnull ScalarEvaluator evaluator,
            @Nonnull IEvaluatorParameter<TParameter> parameter) {
        return new Parameterized1<TParameter, Double>(evaluator, parameter.getEvaluator(this));
    }

    /**
     * Makes a scalar evaluator that takes the value of a parameter at each evaluation (see
     * {@link #parameterize(IEvaluator1, IEvaluatorParameter)}).
     *
     * @param <TParameter> The type of the parameter.
     * @param evaluator The scalar evaluator.
     * @param parameter The parameter.
     * @param parameterAction Accepted for every value; the given value is always set.
     * @return The parameterized evaluator returning the scalar's value.
     */
    public <TParameter> ParameterizedMotionEvaluator1<TParameter, Double> parameterize(@Nonnull ScalarEvaluator evaluator,
            @Nonnull IEvaluatorParameter<TParameter> parameter, ParameterAction parameterAction) {
        return new Parameterized1<TParameter, Double>(evaluator, parameter.getEvaluator(this));
    }

    /**
     * Makes a point evaluator that takes the value of a parameter at each evaluation (see
     * {@link #parameterize(IEvaluator1, IEvaluatorParameter)}).
     *
     * @param <TParameter> The type of the parameter.
     * @param evaluator The point evaluator.
     * @param parameter The parameter.
     * @return The parameterized evaluator returning the point's position.
     */
    public <TParameter> ParameterizedMotionEvaluator1<TParameter, Cartesian> parameterize(@Nonnull PointEvaluator evaluator,
            @Nonnull IEvaluatorParameter<TParameter> parameter) {
        return new Parameterized1<TParameter, Cartesian>(evaluator, parameter.getEvaluator(this));
    }

    /**
     * Makes a scalar evaluator that takes the values of two parameters at each evaluation (see
     * {@link #parameterize(IEvaluator1, IEvaluatorParameter)}).
     *
     * @param <TParameter1> The type of the first parameter.
     * @param <TParameter2> The type of the second parameter.
     * @param evaluator The scalar evaluator.
     * @param parameter1 The first parameter.
     * @param parameter2 The second parameter.
     * @param parameterAction Accepted for every value; the given values are always set.
     * @return The parameterized evaluator returning the scalar's value.
     */
    public <TParameter1, TParameter2> ParameterizedMotionEvaluator2<TParameter1, TParameter2, Double> parameterize(@Nonnull ScalarEvaluator evaluator,
            @Nonnull IEvaluatorParameter<TParameter1> parameter1, @Nonnull IEvaluatorParameter<TParameter2> parameter2, ParameterAction parameterAction) {
        return new Parameterized2<TParameter1, TParameter2, Double>(evaluator, parameter1.getEvaluator(this),
                parameter2.getEvaluator(this));
    }


    /**
     * A callback creating an evaluator from a group.
     *
     * @param <T> The type of the evaluator.
     */
    public abstract static class Callback0<T> {
        private final Object m_declaringObjectOrClass;
        private final String m_methodName;
        private final Class<?>[] m_parameterTypes;

        /**
         * Initializes a callback that is not shared: each request invokes it.
         */
        public Callback0() {
            this(null, null);
        }

        /**
         * Initializes a callback identified by the method it calls.
         *
         * @param declaringObjectOrClass The object whose method is called, or the class of a static method.
         * @param methodName The name of the method.
         * @param parameterTypes The parameter types of the method.
         */
        public Callback0(Object declaringObjectOrClass, String methodName, Class<?>... parameterTypes) {
            m_declaringObjectOrClass = declaringObjectOrClass;
            m_methodName = methodName;
            m_parameterTypes = parameterTypes == null ? new Class<?>[0] : parameterTypes.clone();
        }

        /**
         * Creates the evaluator.
         *
         * @param group The group in which to create it.
         * @return The evaluator.
         */
        public abstract T invoke(EvaluatorGroup group);
    }

    /**
     * A callback creating an evaluator from a group and a parameter.
     *
     * @param <T> The type of the evaluator.
     * @param <P> The type of the parameter.
     */
    public abstract static class Callback1<T, P> {
        private final Object m_declaringObjectOrClass;
        private final String m_methodName;
        private final Class<?>[] m_parameterTypes;

        /**
         * Initializes a callback identified by the method it calls.
         *
         * @param declaringObjectOrClass The object whose method is called, or the class of a static method.
         * @param methodName The name of the method.
         * @param parameterTypes The parameter types of the method.
         */
        public Callback1(Object declaringObjectOrClass, String methodName, Class<?>... parameterTypes) {
            m_declaringObjectOrClass = declaringObjectOrClass;
            m_methodName = methodName;
            m_parameterTypes = parameterTypes == null ? new Class<?>[0] : parameterTypes.clone();
        }

        /**
         * Creates the evaluator.
         *
         * @param group The group in which to create it.
         * @param parameter The parameter given to {@link EvaluatorGroup#createEvaluator(Callback1, Object)}.
         * @return The evaluator.
         */
        public abstract T invoke(EvaluatorGroup group, P parameter);
    }

    /** Cache key: the declaring object by identity, the method, and the parameter by equals. */
    private static final class Key {
        private final Object m_declaring;
        private final String m_methodName;
        private final Class<?>[] m_parameterTypes;
        private final Object m_parameter;

        Key(Object declaring, String methodName, Class<?>[] parameterTypes, Object parameter) {
            m_declaring = declaring;
            m_methodName = methodName;
            m_parameterTypes = parameterTypes;
            m_parameter = parameter;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Key)) {
                return false;
            }
            Key other = (Key) obj;
            return m_declaring == other.m_declaring && Objects.equals(m_methodName, other.m_methodName)
                    && Arrays.equals(m_parameterTypes, other.m_parameterTypes) && Objects.equals(m_parameter, other.m_parameter);
        }

        @Override
        public int hashCode() {
            return Objects.hash(System.identityHashCode(m_declaring), m_methodName, Arrays.hashCode(m_parameterTypes), m_parameter);
        }
    }

    /** An evaluator bound to one parameter; used for every one-parameter overload. */
    private static final class Parameterized1<P, R> extends ParameterizedMotionEvaluator1<P, R> implements IParameterizedEvaluator1<P, R> {
        private IEvaluator1<R> m_evaluator;
        private ParameterEvaluator<P> m_parameter;

        Parameterized1(IEvaluator1<R> evaluator, ParameterEvaluator<P> parameter) {
            m_evaluator = evaluator;
            m_parameter = parameter;
        }

        @Override
        public R evaluate(JulianDate date, P parameter) {
            m_parameter.setValue(parameter);
            return m_evaluator.evaluate(date);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_evaluator = context.updateReference(m_evaluator);
            m_parameter = context.updateReference(m_parameter);
        }

        @Override
        public IEvaluator getCachingWrapper() {
            return this;
        }

        @Override
        public void close() {
            m_evaluator.close();
        }

        @Override
        public boolean isAvailable(JulianDate date) {
            return m_evaluator.isAvailable(date);
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return m_evaluator.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean getIsThreadSafe() {
            return m_evaluator.getIsThreadSafe();
        }

        @Override
        public boolean getIsTimeVarying() {
            return m_evaluator.getIsTimeVarying();
        }
    }

    /** An evaluator bound to two parameters. */
    private static final class Parameterized2<P1, P2, R> extends ParameterizedMotionEvaluator2<P1, P2, R> {
        private IEvaluator1<R> m_evaluator;
        private ParameterEvaluator<P1> m_parameter1;
        private ParameterEvaluator<P2> m_parameter2;

        Parameterized2(IEvaluator1<R> evaluator, ParameterEvaluator<P1> parameter1, ParameterEvaluator<P2> parameter2) {
            m_evaluator = evaluator;
            m_parameter1 = parameter1;
            m_parameter2 = parameter2;
        }

        @Override
        public R evaluate(JulianDate date, P1 parameter1, P2 parameter2) {
            m_parameter1.setValue(parameter1);
            m_parameter2.setValue(parameter2);
            return m_evaluator.evaluate(date);
        }

        @Override
        public void updateEvaluatorReferences(CopyContext context) {
            m_evaluator = context.updateReference(m_evaluator);
            m_parameter1 = context.updateReference(m_parameter1);
            m_parameter2 = context.updateReference(m_parameter2);
        }

        @Override
        public IEvaluator getCachingWrapper() {
            return this;
        }

        @Override
        public void close() {
            m_evaluator.close();
        }

        @Override
        public boolean isAvailable(JulianDate date) {
            return m_evaluator.isAvailable(date);
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return m_evaluator.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean getIsThreadSafe() {
            return m_evaluator.getIsThreadSafe();
        }

        @Override
        public boolean getIsTimeVarying() {
            return m_evaluator.getIsTimeVarying();
        }
    }
}
