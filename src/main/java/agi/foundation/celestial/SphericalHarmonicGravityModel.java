package agi.foundation.celestial;

import agi.foundation.ComponentLibrary;
import agi.foundation.Localization;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.CultureInfoHelper;
import agi.foundation.compatibility.DisposeHelper;
import agi.foundation.compatibility.ICloneable;
import agi.foundation.compatibility.IntHelper;
import agi.foundation.compatibility.InvalidDataException;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.compatibility.StreamReaderHelper;
import agi.foundation.compatibility.StringComparison;
import agi.foundation.compatibility.StringHelper;
import agi.foundation.compatibility.StringSplitOptions;
import agi.foundation.compatibility.TextReaderHelper;
import agi.foundation.compatibility.ValueType;

import java.io.BufferedReader;

import javax.annotation.Nonnull;

/**
 * Contains the information required to define a spherical-harmonic gravity
 *		model for a central body.
 */
public class SphericalHarmonicGravityModel {
	/**
	 * The name of the model as defined in the file itself.
	 */
	private String m_modelName;

	/**
	 * The name of the body for which this gravity model is defined.
	 */
	private String m_centralBodyName;

	/**
	 * The originally defined degree of the model.
	 */
	private int m_fileDegree;

	/**
	 * The originally defined order of the model.
	 */
	private int m_fileOrder;

	/**
	 * The gravitational parameter of the central body in m^3/s^2.
	 */
	private double m_gravitationalParameter;

	/**
	 * The reference distance in m.
	 */
	private double m_referenceDistance;

	/**
	 * A value indicating whether the coefficients are normalized.
	 */
	private boolean m_normalized;

	/**
	 * A value indicating whether the coefficients include permanent tides.
	 */
	private boolean m_includesPermanentTides;

	/**
	 * Array of zonal coefficients.  Includes the leading 1.0 coefficient.  I.e.,
	 *		the index corresponds with the n value for \overline{J}_{n}.
	 */
	private double m_zonalCoefficients[];

	/**
	 * Array of cosine coefficients that correspond with the C_{n,m} term in the
	 *		spherical harmonic gravity model equations.
	 */
	private double m_cosineCoefficients[][];

	/**
	 * Array of sine coefficients that correspond with the S_{n,m} term in the
	 *		spherical harmonic gravity model equations.
	 */
	private double m_sineCoefficients[][];

	/**
	 * Initializes a new instance of the SphericalHarmonicGravityModel class.
	 */
	public SphericalHarmonicGravityModel() {
		// Every construction checks the license first, including models built by readFrom and by
		// the full constructor through this().
		ComponentLibrary.getOrbitPropagation().validateLicense();
	}

	/**
	 * Initializes a new instance of the SphericalHarmonicGravityModel class.
	 * @param modelName The name of the model as defined in the file itself.
	 * @param centralBodyName The name of the body for which this gravity model is defined.
	 * @param gravitationalParameter The gravitational parameter of the central body in m^3/s^2.
	 * @param referenceDistance The reference distance in m.
	 * @param zonalCoefficients Array of zonal coefficients.  Includes the leading 1.0 coefficient.  I.e.,
	 *		the index corresponds with the n value for \overline{J}_{n}.
	 * @param cosineCoefficients Array of cosine coefficients.
	 * @param sineCoefficients Array of sine coefficients.
	 * @param normalized A value indicating whether the coefficients are normalized.
	 * @param includesPermanentTides A value indicating whether the coefficients include permanent tides.
	 */
	public SphericalHarmonicGravityModel(String modelName, String centralBodyName, double gravitationalParameter, double referenceDistance, @Nonnull double[] zonalCoefficients, @Nonnull double[][] cosineCoefficients, @Nonnull double[][] sineCoefficients, boolean normalized, boolean includesPermanentTides) {
		// Runs the license check before any argument is validated.
		this();

		if (zonalCoefficients == null) {
			throw new ArgumentNullException("zonalCoefficients");
		}
		if (cosineCoefficients == null) {
			throw new ArgumentNullException("cosineCoefficients");
		}
		if (sineCoefficients == null) {
			throw new ArgumentNullException("sineCoefficients");
		}

		m_modelName = modelName;
		m_centralBodyName = centralBodyName;
		m_gravitationalParameter = gravitationalParameter;
		m_referenceDistance = referenceDistance;
		// The arrays are kept as passed, not copied, so later changes by the caller show through
		// the getters.
		m_zonalCoefficients = zonalCoefficients;
		m_cosineCoefficients = cosineCoefficients;
		m_sineCoefficients = sineCoefficients;

		m_normalized = normalized;
		m_includesPermanentTides = includesPermanentTides;

		// The degree comes from the shortest of the three arrays, e.g. lengths 71, 71 and 70 give
		// degree 69. If any array is empty the degree is -1 and the next line's index throws
		// ArrayIndexOutOfBoundsException.
		m_fileDegree = Math.min(zonalCoefficients.length, Math.min(cosineCoefficients.length, sineCoefficients.length)) - 1;

		// The order is read from the last row only, e.g. cosine and sine rows of length 5 give
		// order 4.
		m_fileOrder = Math.min(cosineCoefficients[m_fileDegree].length, sineCoefficients[m_fileDegree].length) - 1;
	}

	/**
	 * Loads a gravity model from an STK gravity model file.
	 * @param fileName Name of the file containing the gravity model.
	 * @return The SphericalHarmonicGravityModel instance that corresponds with the specified file.
	 */
	@Nonnull
	public static SphericalHarmonicGravityModel readFrom(@Nonnull String fileName) {
		if (fileName == null) {
			throw new ArgumentNullException("fileName");
		}

		// The reader is disposed in the finally block, so it is released even when parsing throws.
		BufferedReader reader = StreamReaderHelper.create(fileName);
		try {
			return readFrom(reader);
		}
		finally {
			DisposeHelper.dispose(reader);
		}
	}

	/**
	 * Loads a gravity model from an STK gravity model file.
	 * @param reader The reader that corresponds with the gravity model.
	 * @return The SphericalHarmonicGravityModel instance that corresponds with the specified file.
	 */
	@Nonnull
	public static SphericalHarmonicGravityModel readFrom(@Nonnull BufferedReader reader) {
		if (reader == null) {
			throw new ArgumentNullException("reader");
		}

		SphericalHarmonicGravityModel model = new SphericalHarmonicGravityModel();

		// Default values for flags that may be absent from the file.
		model.setNormalized(false);
		model.setIncludesPermanentTides(false);

		String line;
		// The header ends at the first line containing "BEGIN COEFFICIENTS" anywhere, in any case.
		// That line is consumed. Unknown labels are ignored, and a repeated label overwrites the
		// earlier value.
		while (((line = TextReaderHelper.readLine(reader))) != null && !(StringHelper.indexOf(line, "BEGIN COEFFICIENTS", StringComparison.ORDINAL_IGNORE_CASE) >= 0)) {
			// Read the label as the first token in the line.
			String label;
			// A blank or whitespace-only line has no label and is skipped.
			if ((label = isolateLabel(line)) != null) {
				label = StringHelper.toUpperInvariant(label);
			}
			if (label == null) {
				continue;
			}
			switch (label) {
				case "MODEL":
					// Only the second token is kept, so a value containing spaces keeps just its
					// first word.
					model.setModelName(isolateData(line));
					break;
				case "CENTRALBODY":
					model.setCentralBodyName(isolateData(line));
					break;
				case "DEGREE":
					model.setFileDegree(parseInt32(isolateData(line)));
					break;
				case "ORDER":
					model.setFileOrder(parseInt32(isolateData(line)));
					break;
				case "GM":
					model.setGravitationalParameter(parseDouble(isolateData(line)));
					break;
				case "REFDISTANCE":
					model.setReferenceDistance(parseDouble(isolateData(line)));
					break;
				case "NORMALIZED":
					// Only YES, in any case, sets the flag; any other value leaves it false.
					model.setNormalized(ObjectHelper.equals(isolateData(line).toUpperCase(CultureInfoHelper.getInvariantCulture()), "YES"));
					break;
				case "INCLUDESPERMTIDE":
				case "INCLUDESPERMTIDES":
					model.setIncludesPermanentTides(ObjectHelper.equals(isolateData(line).toUpperCase(CultureInfoHelper.getInvariantCulture()), "YES"));
					break;
			}
		}

		// DEGREE and ORDER stay 0 when absent. The order must not exceed the degree, or the
		// triangular rows below would be wrong.
		if (model.getFileOrder() > model.getFileDegree()) {
			throw new InvalidDataException(Localization.gravityDegreeLessThanOrder(model.getFileDegree(), model.getFileOrder()));
		}

		model.m_zonalCoefficients = new double[model.getFileDegree() + 1];
		// Index 0 holds the fixed leading 1.0, so index n matches J_n.
		model.m_zonalCoefficients[0] = 1;

		model.m_cosineCoefficients = new double[model.getFileDegree() + 1][];
		model.m_sineCoefficients = new double[model.getFileDegree() + 1][];

			// The rows are triangular and capped at the order, e.g. degree 4 and order 2 give row
			// lengths 1, 2, 3, 3, 3. Column 0 stays 0.0 because zonal terms are stored separately.
			for (int i = 0; i < model.m_cosineCoefficients.length; i++) {
				model.m_cosineCoefficients[i] = new double[Math.min(i + 1, model.getFileOrder() + 1)];
				model.m_sineCoefficients[i] = new double[Math.min(i + 1, model.getFileOrder() + 1)];
			}

		// Reading stops at "END COEFFICIENTS" or at end of input. Coefficients not listed in the
		// file stay 0.0.
		while (((line = TextReaderHelper.readLine(reader))) != null && !(StringHelper.indexOf(line, "END COEFFICIENTS", StringComparison.ORDINAL_IGNORE_CASE) >= 0)) {
			CoefficientData data = isolateCoefficientData(line);
			// A line without exactly four tokens comes back with n = -1 and is skipped. So is a
			// degree-0 line: index 0 keeps the fixed leading 1.0.
			if (data.getN() > 0) {
				if (data.getN() > model.getFileDegree()) {
					throw new InvalidDataException(Localization.gravityDegreeGreaterThanFile(data.getN(), model.getFileDegree()));
				}

				if (data.getM() == 0) {
					// The file gives C_{n,0}; it is stored negated as J_n = -C_{n,0}. The sine
					// value is dropped.
					model.m_zonalCoefficients[data.getN()] = -1.0 * data.getCosineCoefficient();
				}
				else {
					// This check applies only to m > 0, because zonal lines never index the row
					// arrays.
					if (data.getM() > model.getFileOrder()) {
						throw new InvalidDataException(Localization.gravityOrderGreaterThanFile(data.getM(), model.getFileOrder()));
					}

					// A repeated (n, m) line overwrites the earlier values.
					model.m_cosineCoefficients[data.getN()][data.getM()] = data.getCosineCoefficient();
					model.m_sineCoefficients[data.getN()][data.getM()] = data.getSineCoefficient();
				}
			}
		}

		return model;
	}

	// Seperate the data from the first line token.
	private static String isolateData(String line) {
		String data = null;
		// Tokens are split on spaces and tabs with empty entries removed, so runs of whitespace
		// count as one separator.
		String[] tokens = StringHelper.split(line, new char[] { ' ', '\t' }, StringSplitOptions.REMOVE_EMPTY_ENTRIES);

		if (tokens.length > 1) {
			data = tokens[1].trim();
		}

		return data;
	}

	// Isolate the first line token.
	private static String isolateLabel(String line) {
		String label = null;
		String[] tokens = StringHelper.split(line, new char[] { ' ', '\t' }, StringSplitOptions.REMOVE_EMPTY_ENTRIES);

		if (tokens.length > 0) {
			label = tokens[0].trim();
		}

		return label;
	}

	/**
	 * Gets the name of the model as defined in the file itself.
	 */
	public final String getModelName() {
		return m_modelName;
	}

	/**
	 * Sets the name of the model as defined in the file itself.
	 */
	public final void setModelName(String value) {
		m_modelName = value;
	}

	/**
	 * Gets the name of the body for which this gravity model is defined.
	 */
	public final String getCentralBodyName() {
		return m_centralBodyName;
	}

	/**
	 * Sets the name of the body for which this gravity model is defined.
	 */
	public final void setCentralBodyName(String value) {
		m_centralBodyName = value;
	}

	/**
	 * Gets the originally defined degree of the model.
	 */
	public final int getFileDegree() {
		return m_fileDegree;
	}

	/**
	 * Sets the originally defined degree of the model.
	 */
	public final void setFileDegree(int value) {
		m_fileDegree = value;
	}

	/**
	 * Gets the originally defined order of the model.
	 */
	public final int getFileOrder() {
		return m_fileOrder;
	}

	/**
	 * Sets the originally defined order of the model.
	 */
	public final void setFileOrder(int value) {
		m_fileOrder = value;
	}

	/**
	 * Gets the gravitational parameter of the central body in m^3/s^2.
	 */
	public final double getGravitationalParameter() {
		return m_gravitationalParameter;
	}

	/**
	 * Sets the gravitational parameter of the central body in m^3/s^2.
	 */
	public final void setGravitationalParameter(double value) {
		m_gravitationalParameter = value;
	}

	/**
	 * Gets the reference distance in m.
	 */
	public final double getReferenceDistance() {
		return m_referenceDistance;
	}

	/**
	 * Sets the reference distance in m.
	 */
	public final void setReferenceDistance(double value) {
		m_referenceDistance = value;
	}

	/**
	 * Gets a value indicating whether the coefficients are normalized.
	 */
	public final boolean getNormalized() {
		return m_normalized;
	}

	/**
	 * Sets a value indicating whether the coefficients are normalized.
	 */
	public final void setNormalized(boolean value) {
		m_normalized = value;
	}

	/**
	 * Gets a value indicating whether the coefficients include permanent tides.
	 */
	public final boolean getIncludesPermanentTides() {
		return m_includesPermanentTides;
	}

	/**
	 * Sets a value indicating whether the coefficients include permanent tides.
	 */
	public final void setIncludesPermanentTides(boolean value) {
		m_includesPermanentTides = value;
	}

	/**
	 * Gets array of zonal coefficients.  Includes the leading 1.0 coefficient.
	 */
	public final double[] getZonalCoefficients() {
		return m_zonalCoefficients;
	}

	/**
	 * Gets array of cosine coefficients.
	 */
	public final double[][] getCosineCoefficients() {
		return m_cosineCoefficients;
	}

	/**
	 * Gets array of sine coefficients.
	 */
	public final double[][] getSineCoefficients() {
		return m_sineCoefficients;
	}

	// Extract the n, m, cosine, and sine coefficients from the line in the form:
	// n m Cnm Snm tabs...
	@Nonnull
	private static CoefficientData isolateCoefficientData(String line) {
		// Exactly four tokens are required. Headers, comments and blank lines get the -1 marker
		// instead of an exception.
		String[] tokens = StringHelper.split(line, new char[] { '\t', ' ' }, StringSplitOptions.REMOVE_EMPTY_ENTRIES);
		if (tokens.length != 4) {
			return new CoefficientData(-1, -1, -1, -1);
		}

		return new CoefficientData(parseInt32(tokens[0]), parseInt32(tokens[1]), parseDouble(tokens[2]), parseDouble(tokens[3]));
	}

	// Helper method that does proper parsing of strings.
	private static int parseInt32(String data) {
		// The invariant culture keeps parsing independent of the machine's locale settings.
		return IntHelper.parse(data, CultureInfoHelper.getInvariantCulture());
	}

	// Helper method that does proper parsing of strings.
	private static double parseDouble(String data) {
		// Double.parseDouble always expects '.' as the decimal point. It throws
		// NumberFormatException on malformed text.
		return Double.parseDouble(data);
	}

	/**
	 * This is an immutable value holder for one parsed coefficient line: degree n, order m, and
	 * the cosine and sine values.
	 */
	private static final class CoefficientData implements ValueType, ICloneable {
		private int m_n;
		private int m_m;
		private double m_cosineCoefficient;
		private double m_sineCoefficient;

		/**
		 * Initializes a new instance of the CoefficientData structure.
		 */
		public CoefficientData() {
		}

		/**
		 * Initializes a new instance of the CoefficientData structure.
		 * @param n Degree of the gravity model.
		 * @param m Order of the gravity model.
		 * @param cosineCoefficient Cosine coefficient.
		 * @param sineCoefficient Sine coefficient.
		 */
		public CoefficientData(int n, int m, double cosineCoefficient, double sineCoefficient) {
			m_n = n;
			m_m = m;
			m_cosineCoefficient = cosineCoefficient;
			m_sineCoefficient = sineCoefficient;
		}

		/**
		 * Gets the degree of the gravity model.
		 */
		public final int getN() {
			return m_n;
		}

		/**
		 * Gets the order of the gravity model.
		 */
		public final int getM() {
			return m_m;
		}

		/**
		 * Gets the cosine coefficient.
		 */
		public final double getCosineCoefficient() {
			return m_cosineCoefficient;
		}

		/**
		 * Gets the sine coefficient.
		 */
		public final double getSineCoefficient() {
			return m_sineCoefficient;
		}

		@Override
		@Nonnull
		public final CoefficientData clone() {
			try {
				return (CoefficientData)super.clone();
			}
			catch (CloneNotSupportedException e) {
				// CloneNotSupportedException is treated as impossible for this type.
				throw new AssertionError();
			}
		}

		@Override
		public boolean equals(Object value) {
			if (value == this) {
				return true;
			}

			if (!(value instanceof CoefficientData)) {
				return false;
			}

			CoefficientData otherCoefficientData = (CoefficientData)value;
			// Double.compare makes NaN equal to NaN and 0.0 differ from -0.0. This keeps equals
			// consistent with Double.hashCode in hashCode.
			return this == otherCoefficientData || m_n == otherCoefficientData.m_n && m_m == otherCoefficientData.m_m && Double.compare(m_cosineCoefficient, otherCoefficientData.m_cosineCoefficient) == 0 && Double.compare(m_sineCoefficient, otherCoefficientData.m_sineCoefficient) == 0;
		}

		@Override
		public int hashCode() {
			int hash = 17;
			hash = hash * 31 + m_n;
			hash = hash * 31 + m_m;
			hash = hash * 31 + Double.hashCode(m_cosineCoefficient);
			hash = hash * 31 + Double.hashCode(m_sineCoefficient);
			return hash;
		}
	}
}
