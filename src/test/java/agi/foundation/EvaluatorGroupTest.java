/*
 * Checks the evaluator-group and definitional-object rules through small local types.
 * TestParameter asks a group for its evaluator through a callback, and Twice doubles what that
 * evaluator returns. The group's parameterize call binds the two, so a value passed at evaluation
 * reaches the parameter evaluator. Setting covers freezing, copying and definition comparison, and
 * the last test fixes how CopyContext maps references.
 */
package agi.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.infrastructure.IEvaluatorParameter;
import agi.foundation.infrastructure.IParameterizedEvaluator1;
import agi.foundation.infrastructure.ParameterEvaluator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeConstants;
import agi.foundation.time.TimeIntervalCollection;

import org.junit.jupiter.api.Test;

/**
 * The evaluator-group and definitional-object rules the rest of the library rests on.
 */
class EvaluatorGroupTest {
    /** A parameter made the way the library's parameters are made. */
    private static final class TestParameter implements IEvaluatorParameter<Double> {
        @Override
        public ParameterEvaluator<Double> getEvaluator(EvaluatorGroup group) {
            // A new callback object is built on every call, yet the tests below get the same
            // evaluator back for the same parameter in the same group, so sharing does not depend
            // on the callback instance.
            return group.createEvaluator(new EvaluatorGroup.Callback1<ParameterEvaluator<Double>, TestParameter>(TestParameter.class, "createEvaluator",
                    EvaluatorGroup.class, TestParameter.class) {
                @Override
                public ParameterEvaluator<Double> invoke(EvaluatorGroup g, TestParameter parameter) {
                    // The factory runs only when the group has no evaluator yet for this
                    // parameter, so all readers of the parameter in one group share this
                    // evaluator.
                    return new ParameterEvaluator<Double>(g);
                }
            }, this);
        }
    }

    /** Returns twice the parameter's value. */
    private static final class Twice extends Evaluator<Double> {
        private final ParameterEvaluator<Double> m_parameter;

        /**
         * Reads the parameter through the shared evaluator, so a value set on it by the
         * parameterized evaluator is seen here.
         */
        Twice(EvaluatorGroup group, ParameterEvaluator<Double> parameter) {
            super(group);
            m_parameter = parameter;
        }

        @Override
        public Double evaluate(JulianDate date) {
            return 2.0 * m_parameter.evaluate(date);
        }

        @Override
        public Object clone(CopyContext context) {
            // Maps the parameter evaluator through the context, so a copy reads the copied
            // parameter evaluator when a mapping exists and the same one when none does.
            return new Twice(getGroup(), context.updateReference(m_parameter));
        }

        @Override
        public boolean isAvailable(JulianDate date) {
            return true;
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return consideredIntervals;
        }

        /**
         * Time variation and thread safety are taken from the parameter evaluator, the only input.
         */
        @Override
        public boolean getIsTimeVarying() {
            return m_parameter.getIsTimeVarying();
        }

        @Override
        public boolean getIsThreadSafe() {
            return m_parameter.getIsThreadSafe();
        }
    }

    /** A definitional object with one setting. */
    private static final class Setting extends DefinitionalObject {
        private double m_value;

        Setting() {
        }

        /**
         * Copy constructor used by clone; the test below shows the copy comes back unfrozen.
         */
        private Setting(Setting existingInstance, CopyContext context) {
            super(existingInstance, context);
            m_value = existingInstance.m_value;
        }

        void setValue(double value) {
            // Throws IllegalStateException once freeze has been called, which the frozen test
            // expects.
            throwIfFrozen();
            m_value = value;
        }

        @Override
        public Object clone(CopyContext context) {
            return new Setting(this, context);
        }

        @Override
        protected boolean checkForSameDefinition(DefinitionalObject other) {
            // Only the value decides the definition, and computeCurrentDefinitionHashCode hashes
            // the same value, so equal definitions give equal hashes.
            return m_value == ((Setting) other).m_value;
        }

        @Override
        protected int computeCurrentDefinitionHashCode() {
            return HashCode.combine(super.computeCurrentDefinitionHashCode(), Double.hashCode(m_value));
        }
    }

    @Test
    void parameterizedValueReachesTheParameterEvaluator() {
        EvaluatorGroup group = new EvaluatorGroup();
        TestParameter parameter = new TestParameter();
        // Evaluating with a value sets the parameter and then runs Twice: 3.0 gives 6.0 and -0.5
        // gives -1.0.
        IParameterizedEvaluator1<Double, Double> evaluator = group.parameterize(new Twice(group, parameter.getEvaluator(group)), parameter);
        JulianDate date = TimeConstants.J2000;
        assertEquals(6.0, evaluator.evaluate(date, 3.0));
        assertEquals(-1.0, evaluator.evaluate(date, -0.5));
        // The value stays set for evaluators that read the parameter afterwards.
        assertEquals(-0.5, parameter.getEvaluator(group).getValue());
    }

    @Test
    void createEvaluatorSharesBySameKey() {
        EvaluatorGroup group = new EvaluatorGroup();
        Object owner = new Object();
        // Keyed by a boxed int; the equal values 1 and 1 share one result, while 2 gets its own.
        EvaluatorGroup.Callback1<Object, Integer> callback = new EvaluatorGroup.Callback1<Object, Integer>(owner, "create", EvaluatorGroup.class, int.class) {
            @Override
            public Object invoke(EvaluatorGroup g, Integer parameter) {
                return new Object();
            }
        };
        assertSame(group.createEvaluator(callback, 1), group.createEvaluator(callback, 1));
        assertNotSame(group.createEvaluator(callback, 1), group.createEvaluator(callback, 2));
        // A new group never reuses another group's evaluators.
        assertNotSame(group.createEvaluator(callback, 1), new EvaluatorGroup().createEvaluator(callback, 1));

        TestParameter parameter = new TestParameter();
        assertSame(parameter.getEvaluator(group), parameter.getEvaluator(group));
        // A different parameter instance gets its own evaluator even though both instances are
        // alike.
        assertNotSame(parameter.getEvaluator(group), new TestParameter().getEvaluator(group));
    }

    @Test
    void frozenObjectRefusesChanges() {
        Setting setting = new Setting();
        setting.setValue(1.0);
        setting.freeze();
        assertThrows(IllegalStateException.class, () -> setting.setValue(2.0));

        // A copy is not frozen.
        Setting copy = (Setting) setting.clone(new CopyContext());
        // The copy starts with the same value, so definition and hash match until the copy
        // changes.
        assertTrue(DefinitionalObject.areSameDefinition(setting, copy));
        assertEquals(setting.getDefinitionHashCode(), copy.getDefinitionHashCode());
        copy.setValue(2.0);
        assertFalse(DefinitionalObject.areSameDefinition(setting, copy));
    }

    @Test
    void copyContextMapsReferences() {
        CopyContext context = new CopyContext();
        Object original = new Object();
        Object replacement = new Object();
        Object other = new Object();
        context.addObjectMapping(original, replacement);
        assertSame(replacement, context.updateReference(original));
        // An unmapped object comes back unchanged, and null stays null.
        assertSame(other, context.updateReference(other));
        assertNull(context.updateReference(null));
    }
}
