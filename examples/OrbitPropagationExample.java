/*
 * Puts a 500 kg satellite in a circular 400 km orbit inclined 51.6 degrees and attaches several
 * forces to it: spherical-harmonic gravity, Sun and Moon gravity, drag and solar radiation
 * pressure. It then integrates the orbit for one day and prints the final position and velocity. A
 * lifetime propagator is then given the same epoch, mass, areas, coefficients and space weather,
 * and it reports how long the orbit lasts.
 */
import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.celestial.AtmosphericDragForce;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.celestial.ConstantSolarGeophysicalData;
import agi.foundation.celestial.EarthGravitationalModel2008;
import agi.foundation.celestial.ScalarDensityJacchiaRoberts;
import agi.foundation.celestial.SimpleSolarRadiationForce;
import agi.foundation.celestial.SphericalHarmonicGravity;
import agi.foundation.celestial.SphericalHarmonicGravityField;
import agi.foundation.celestial.SphericalHarmonicGravityModel;
import agi.foundation.celestial.SphericalHarmonicsTideType;
import agi.foundation.celestial.ThirdBodyGravity;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.KozaiIzsakMeanElements;
import agi.foundation.coordinates.ModifiedKeplerianElements;
import agi.foundation.geometry.Scalar;
import agi.foundation.numericalmethods.RungeKuttaFehlberg78Integrator;
import agi.foundation.propagators.LifetimeOrbitPropagator;
import agi.foundation.propagators.NumericalPropagator;
import agi.foundation.propagators.NumericalPropagatorDefinition;
import agi.foundation.propagators.OrbitLifetimeResults;
import agi.foundation.propagators.PropagationNewtonianPoint;
import agi.foundation.time.Duration;
import agi.foundation.time.GregorianDate;
import agi.foundation.time.JulianDate;
import java.nio.file.Path;

/**
 * Propagates a low Earth orbit for one day under spherical-harmonic gravity, Sun and Moon gravity,
 * drag and solar radiation pressure, then estimates the orbit's lifetime.
 * Run after the build: java -cp target/classes examples/OrbitPropagationExample.java
 */
public class OrbitPropagationExample {
    public static void main(String[] args) {
        // The same facet supplies the Earth here and the Sun and Moon for the third-body forces
        // below.
        CentralBodiesFacet bodies = CentralBodiesFacet.getFromContext();
        CentralBody earth = bodies.getEarth();
        JulianDate epoch = new GregorianDate(2024, 3, 1, 0, 0, 0.0).toJulianDate();
        double mu = 3.986004418e14;
        // The semimajor axis is the Earth's equatorial radius plus 400 km, giving 6,778,137 m.
        double a = 6378137.0 + 400e3;
        double inclination = Math.toRadians(51.6);
        // Circular speed is sqrt(mu / a): sqrt(3.986004418e14 / 6778137) is about 7,669 m/s.
        double speed = Math.sqrt(mu / a);
        double mass = 500.0;
        double area = 4.0;

        // The satellite: a circular orbit, starting on the ascending node.
        PropagationNewtonianPoint satellite = new PropagationNewtonianPoint("Satellite", earth.getInertialFrame(),
                new Cartesian(a, 0.0, 0.0), new Cartesian(0.0, speed * Math.cos(inclination), speed * Math.sin(inclination)));
        satellite.setMass(Scalar.toScalar(mass));

        // Gravity from the field file beside this example; the field includes the two-body term.
        String gravityFile = Path.of("examples", "example-gravity.grv").toString();
        // The path is relative, so the run must start from the project root, as the class comment
        // shows.
        SphericalHarmonicGravityField field = new SphericalHarmonicGravityField(SphericalHarmonicGravityModel.readFrom(gravityFile),
                3, 2, true, SphericalHarmonicsTideType.NONE);
        satellite.getAppliedForces().add(new SphericalHarmonicGravity(satellite.getIntegrationPoint(), field));

        ThirdBodyGravity thirdBodies = new ThirdBodyGravity(satellite.getIntegrationPoint());
        // Each third body is given by its centre-of-mass point and its own gravitational
        // parameter.
        thirdBodies.addThirdBody("Sun", bodies.getSun().getCenterOfMassPoint(), bodies.getSun().getGravitationalParameter());
        thirdBodies.addThirdBody("Moon", bodies.getMoon().getCenterOfMassPoint(), bodies.getMoon().getGravitationalParameter());
        satellite.getAppliedForces().add(thirdBodies);

        ConstantSolarGeophysicalData spaceWeather = new ConstantSolarGeophysicalData(150.0, 3.0);
        ScalarDensityJacchiaRoberts density = new ScalarDensityJacchiaRoberts(satellite.getIntegrationPoint(), spaceWeather);
        satellite.getAppliedForces().add(new AtmosphericDragForce(density, Scalar.toScalar(2.2), Scalar.toScalar(area)));

        // Solar radiation pressure, shadowed by the Earth and the Moon through a dual cone.
        satellite.getAppliedForces().add(new SimpleSolarRadiationForce(satellite.getIntegrationPoint(), Scalar.toScalar(1.3), Scalar.toScalar(area)));

        NumericalPropagatorDefinition definition = new NumericalPropagatorDefinition();
        definition.getIntegrationElements().add(satellite);
        definition.setIntegrator(new RungeKuttaFehlberg78Integrator());
        definition.setEpoch(epoch);
        NumericalPropagator propagator = definition.createPropagatorWithoutComputingAuxiliaryState(new EvaluatorGroup());
        // The call returns the integrated state as a flat array at epoch plus one day, with no
        // conversion to types.
        double[] finalState = propagator.propagate(Duration.fromDays(1.0));
        // The converter maps the satellite's slice of the array back to a position and a velocity.
        Motion1<Cartesian> result = propagator.getConverter().convertState("Satellite", finalState);
        System.out.println("Position after one day (m):   " + result.getValue());
        System.out.println("Velocity after one day (m/s): " + result.getFirstDerivative());

        // The lifetime of the same satellite, from its mean elements.
        LifetimeOrbitPropagator lifetime = new LifetimeOrbitPropagator();
        lifetime.setCentralBody(earth);
        lifetime.setInitialEpoch(epoch);
        // The lifetime model starts from Kozai-Izsak mean elements, built with the Earth's J2 and
        // its equatorial radius, rather than from the osculating state used above.
        lifetime.setInitialConditions(new KozaiIzsakMeanElements(new ModifiedKeplerianElements(a, 1.0 / a, inclination, 0.0, 0.0, 0.0, mu),
                true, EarthGravitationalModel2008.J2UnnormalizedValue, earth.getShape().getSemimajorAxisLength()));
        lifetime.setAtmosphericDensity(new ScalarDensityJacchiaRoberts(null, spaceWeather));
        lifetime.setSatelliteMass(mass);
        lifetime.setDragCoefficient(2.2);
        lifetime.setDragCrossSectionalArea(area);
        lifetime.setReflectivityCoefficient(1.3);
        lifetime.setReflectiveCrossSectionalArea(area);
        // The status, the revolution count and the decay date are printed from this single result.
        OrbitLifetimeResults results = lifetime.computeLifetime();
        System.out.println("Lifetime status: " + results.getStatus() + " after " + results.getRevolutionCount() + " orbits");
        System.out.println("Date of decay:   " + results.getDateOfDecay().toGregorianDate());
    }
}
