package agi.foundation.geometry;

import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ArrayHelper;
import agi.foundation.compatibility.IDisposable;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.IThreadAware;
import agi.foundation.numericalmethods.advanced.Interpolator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeConstants;

import javax.annotation.Nonnull;

/** 
 A class that processes the data and interpolation information necessary for an interpolation evaluator to evaluate.  Instances of this class cannot be safely used by more than one thread at a time.
 
*/
@Deprecated
@Internal
public abstract class InterpolationEvaluationInformation<T> implements IThreadAware, IDisposable
{
	/** 
	 Creates a new instance.
	 
	 @param interpolator The interpolator to use.
	 @param desiredDegree The desired degree to be used during the next interpolate.
	 @param order The order of the interpolators.
	 @param yStride The number of elements expected in each dependent variable point.
	*/
	protected InterpolationEvaluationInformation(Interpolator interpolator, int desiredDegree, int order, int yStride)
	{
		// m_epoch starts at J2000, but m_epochSet stays false until the first add or setEpoch, so
		// getEpoch reports the minimum date until then.
		m_epoch = TimeConstants.J2000;

		m_order = order;
		m_yStride = yStride;

		// Both buffers start with room for 16 doubles and grow by doubling. Only the first
		// m_independentSize and m_dependentSize entries hold data.
		m_independent = new double[16];
		m_independentSize = 0;
		m_dependent = new double[16];
		m_dependentSize = 0;

		m_interpolator = interpolator;
		m_desiredDegree = desiredDegree;
	}

	/** 
	 Copying constructor for derived classes to implement.
	 
	 @param existingInstance Instance to copy from.
	 @param context The copy context to ensure consistent copying.
	*/
	@SuppressWarnings("ConstantConditions")
	protected InterpolationEvaluationInformation(@Nonnull InterpolationEvaluationInformation<T> existingInstance, @Nonnull CopyContext context)
	{
		if (existingInstance == null)
		{
			throw new ArgumentNullException("existingInstance");
		}

		if (context == null)
		{
			throw new ArgumentNullException("context");
		}

		// Register the mapping before copying references, so that a cycle leading back to the
		// source resolves to this new instance.
		context.addObjectMapping(existingInstance, this);

		m_epoch = existingInstance.m_epoch;
		m_epochSet = existingInstance.m_epochSet;
		m_order = existingInstance.m_order;
		m_yStride = existingInstance.m_yStride;

		m_desiredDegree = existingInstance.m_desiredDegree;
		m_interpolator = context.updateReference(existingInstance.m_interpolator);

		// Clone the buffers so that adding to the copy or the source never changes the other's
		// data.
		m_independent = existingInstance.m_independent.clone();
		m_independentSize = existingInstance.m_independentSize;
		m_dependent = existingInstance.m_dependent.clone();
		m_dependentSize = existingInstance.m_dependentSize;
	}

	/** 
	 Required override from IClonable.  Returns a copy of this object.
	 
	 @return A copy of this object.
	*/
	public abstract Object clone(CopyContext context);

	/** 
	 Disposes of an object.
	*/
	public final void dispose()
	{
		dispose(true);
	}

	/** 
	 When overridden in a derived class, disposes of a resource.
	 
	 @param disposing <b>true</b> to release both managed and unmanaged resources; <b>false</b> to release only unmanaged resources.
	*/
	protected abstract void dispose(boolean disposing);

	public final boolean getIsThreadSafe()
	{
		return false;
	}

	/** 
	 Gets the epoch for the independent values recorded in this object.
	*/
	@Nonnull
	public final JulianDate getEpoch()
	{
		// Callers see the minimum date until an epoch is set, not the J2000 placeholder held in
		// m_epoch.
		return m_epochSet ? m_epoch : agi.foundation.time.JulianDate.getMinValue();
	}

	/** 
	 Sets the epoch for the independent values recorded in this object.
	 
	 @param value The new epoch.
	*/
	public final void setEpoch(@Nonnull JulianDate value)
	{
		// Only the used entries are shifted; capacity beyond m_independentSize is left as is.
		// Samples are stored as seconds after the epoch, so a later epoch lowers them.
		double offset = JulianDate.subtract(value, m_epoch).getTotalSeconds();
		for (int i = 0; i < m_independentSize; i++)
		{
			m_independent[i] -= offset;
		}

		m_epoch = value;
		// Marks the epoch set, so a later addElement keeps this epoch instead of taking its own
		// time.
		m_epochSet = true;
	}

	/** 
	 The order (highest derivative included) of the data points in this object.
	*/
	public final int getOrder()
	{
		return m_order;
	}

	/** 
	 The number of elements in each dependent variable point in this object.
	*/
	public final int getDimension()
	{
		return m_yStride;
	}

	/** 
	 Interpolates the data.
	 
	 @param time The time to interpolate for.
	 @return The interpolated value.
	*/
	@Nonnull
	public final Motion1<T> interpolateArchive(@Nonnull JulianDate time)
	{
		double xToInterpolate = JulianDate.subtract(time, getEpoch()).getTotalSeconds();

		// The x values are kept sorted ascending by the add methods. An exact hit returns the
		// stored sample without calling the interpolator.
		int xIndex = ArrayHelper.binarySearch(m_independent, 0, m_independentSize, xToInterpolate);
		if (xIndex >= 0)
		{
			double[] exactValue = new double[m_yStride * (m_order + 1)];
			// Each sample occupies (order+1)*yStride doubles: the value first, then each
			// derivative. For example, with yStride 3 and order 1, sample 2 starts at 2*3*2 = 12.
			int index = xIndex * m_yStride * (m_order + 1);
			for (int order = 0; order <= m_order; ++order)
			{
				for (int i = 0; i < m_yStride; ++i)
				{
					int elementIndex = order * m_yStride + i;
					exactValue[elementIndex] = m_dependent[index + elementIndex];
				}
			}

			return convertArrayToMotion(exactValue);
		}
		else
		{
			// A miss gives the insertion point, the first x greater than the target. Past the end
			// it is clamped to the last sample.
			xIndex = ~xIndex;
			if (xIndex >= m_independentSize)
			{
				xIndex = m_independentSize - 1;
			}

			int startIndex = 0;
			int stopIndex = m_independentSize - 1;
			// This is one less than the required point count, so it equals stopIndex - startIndex
			// for a full window.
			int neededPoints = m_interpolator.getRequiredDataPoints(m_desiredDegree, m_order) - 1;
			// With fewer samples than required, the whole set is passed (start 0, stop size-1).
			if (m_independentSize >= neededPoints + 1)
			{
				// The window is centred near the target. For example, with neededPoints 6 and
				// xIndex 10, start is 6 and stop is 12.
				startIndex = xIndex - (neededPoints / 2) - 1;
				if (startIndex < 0)
				{
					startIndex = 0;
				}

				stopIndex = startIndex + (neededPoints);
				// At the top end the window slides back so that it keeps its full width.
				if (stopIndex > m_independentSize - 1)
				{
					stopIndex = m_independentSize - 1;
					startIndex = stopIndex - (neededPoints);
					if (startIndex < 0)
					{
						startIndex = 0;
					}
				}
			}

			// The order is passed as both the input and the output order. The count is inclusive
			// of both ends.
			double[] result = m_interpolator.interpolate(xToInterpolate, m_independent, m_dependent, m_yStride, m_order, m_order, startIndex, stopIndex - startIndex + 1);
			return convertArrayToMotion(result);
		}
	}

	/** 
	 Converts a 1-dim array of this type's data into the type.
	 
	 @param value The 1-dim array of this type's data.
	 @return The converted value.
	*/
	protected abstract T convertDoubleArrayToType(@Nonnull double[] value);

	/** 
	 Converts this type into a 1-dim array of doubles.
	 
	 @param type The type to convert.
	 @return The 1-dim array of doubles.
	*/
	@Nonnull
	protected abstract double[] convertTypeToDoubleArray(T type);

	@Nonnull
	private Motion1<T> convertArrayToMotion(@Nonnull double[] recorded)
	{
		// The cast is unchecked; because T is erased, the array's runtime type is Object[].
		T[] converted = (T[])new Object[m_order + 1];
		// temp is reused and overwritten for every order, so convertDoubleArrayToType must copy
		// the values rather than keep the array.
		double[] temp = new double[m_yStride];

		for (int order = 0; order < converted.length; order++)
		{
			for (int i = 0; i < m_yStride; ++i)
			{
				temp[i] = recorded[order * m_yStride + i];
			}

			converted[order] = convertDoubleArrayToType(temp);
		}

		return new Motion1<T>(converted);
	}

	private double[] convertTypeArrayToDoubleArray(T[] typeArray)
	{
		// Always sized for order+1 entries. Fewer supplied values leave the remaining derivative
		// slots at zero; more than order+1 throws ArrayIndexOutOfBoundsException.
		double[] result = new double[(m_order + 1) * m_yStride];

		for (int order = 0; order < typeArray.length; order++)
		{
			double[] converted = checkConvertTypeToDoubleArray(typeArray[order]);
			for (int i = 0; i < m_yStride; ++i)
			{
				result[order * m_yStride + i] = converted[i];
			}
		}

		return result;
	}

	private double[] checkConvertTypeToDoubleArray(T type)
	{
		double[] converted = convertTypeToDoubleArray(type);

		// Every converted element must have exactly yStride doubles, or the flat layout would
		// misalign.
		if (converted.length != m_yStride)
		{
			throw new IllegalStateException(Localization.getMustConvertToArrayOfDimensionLength());
		}

		return converted;
	}

	/** 
	 Adds the element T.  An exception is thrown if data at the specified time already exists.
	 
	 @param time The independent variable.
	 @param value The value and its derivatives.
	*/
	public final void addElement(@Nonnull JulianDate time, T ... value)
	{
		// Conversion runs before the epoch is touched, so a failing conversion leaves the epoch
		// unset.
		double[] valuesAsDoubles = convertTypeArrayToDoubleArray(value);

		// The first added time becomes the epoch, so its x is 0.
		if (!m_epochSet)
		{
			m_epoch = time;
			m_epochSet = true;
		}

		// Duplicates are detected by exact double equality in the binary search.
		double xToInsert = m_epoch.secondsDifference(time);

		boolean[] found = {false};
		int index = findIndex(xToInsert, found);

		if (found[0])
		{
			throw new IllegalStateException(Localization.getDataAlreadyExistsAtTime());
		}

		addElementHelper(index, xToInsert, valuesAsDoubles);
	}

	/** 
	 Replaces the element T if data at the specified time exists.  If data at the specified time does not exist an exception is thrown.
	 
	 @param time The independent variable.
	 @param value The value and its derivatives.
	*/
	public final void replaceElement(@Nonnull JulianDate time, T ... value)
	{
		double[] valuesAsDoubles = convertTypeArrayToDoubleArray(value);

		// The epoch is not set here. With no data yet, the search misses and the call throws.
		double xToReplace = m_epoch.secondsDifference(time);

		boolean[] found = {false};
		int index = findIndex(xToReplace, found);

		if (!found[0])
		{
			throw new IllegalStateException(Localization.getDataDoesntExistAtTime());
		}
		else
		{
			replaceElementHelper(index, valuesAsDoubles);
		}
	}

	/** 
	 Adds the element T.  If data at the specified time already exists, that data is replaced.
	 
	 @param time The independent variable.
	 @param value The value and its derivatives.
	*/
	public final void addOrReplaceElement(@Nonnull JulianDate time, T ... value)
	{
		double[] valuesAsDoubles = convertTypeArrayToDoubleArray(value);

		if (!m_epochSet)
		{
			m_epoch = time;
			m_epochSet = true;
		}

		double xToInsert = m_epoch.secondsDifference(time);

		boolean[] found = {false};
		int index = findIndex(xToInsert, found);

		if (found[0])
		{
			replaceElementHelper(index, valuesAsDoubles);
		}
		else
		{
			addElementHelper(index, xToInsert, valuesAsDoubles);
		}
	}

	private void addElementHelper(int index, double xToInsert, double[] valuesAsDoubles)
	{
		int insertionPoint = independentIndexToDependentIndex(index);

		// Grow to at least size+1, doubling otherwise, so repeated appends stay amortised.
		if (m_independent.length < m_independentSize + 1)
		{
			// The one-element container lets ArrayHelper.resize hand back the replaced array.
			double[][] resizeContainer = new double[][] {m_independent};
			ArrayHelper.resize(resizeContainer, Math.max(m_independent.length * 2, m_independentSize + 1));
			m_independent = resizeContainer[0];
		}

		// Shift the tail right by one slot before writing, to keep x sorted.
		if (index < m_independentSize)
		{
			//  We're not just appending to the end so
			//  need to shift some if it.
			ArrayHelper.copy(m_independent, index, m_independent, index + 1, m_independentSize - index);
		}

		//  Put the independent values in that correct position
		m_independent[index] = xToInsert;
		m_independentSize++;

		if (m_dependent.length < m_dependentSize + valuesAsDoubles.length)
		{
			double[][] resizeContainer = new double[][] {m_dependent};
			ArrayHelper.resize(resizeContainer, Math.max(m_dependent.length * 2, m_dependentSize + valuesAsDoubles.length));
			m_dependent = resizeContainer[0];
		}

		// The dependent tail moves by one whole sample block, keeping it aligned with the
		// independent index.
		if (insertionPoint < m_dependentSize)
		{
			//  We're not just appending to the end so
			//  need to shift some if it.
			ArrayHelper.copy(m_dependent, insertionPoint, m_dependent, insertionPoint + valuesAsDoubles.length, m_dependentSize - insertionPoint);
		}

		//  Put the value in that correct position
		ArrayHelper.copyTo(valuesAsDoubles, m_dependent, insertionPoint);
		m_dependentSize += valuesAsDoubles.length;
	}

	private void replaceElementHelper(int index, double[] valuesAsDoubles)
	{
		int insertionPoint = independentIndexToDependentIndex(index);
		// Copies exactly one sample block; convertTypeArrayToDoubleArray always returns that
		// length.
		ArrayHelper.copy(valuesAsDoubles, 0, m_dependent, insertionPoint, (m_order + 1) * m_yStride);
	}

	/** 
	 Finds the index of a value in the independent array.
	 
	 @param value The value to find.
	 @param isExactMatch <b>true</b> if the value was found.
	 @return The index.
	*/
	public final int findIndex(double value, @Nonnull boolean[] isExactMatch)
	{
		int index = ArrayHelper.binarySearch(m_independent, 0, m_independentSize, value);
		// Result is returned through the one-element array. On a miss the index is the insertion
		// point that keeps x ascending.
		isExactMatch[0] = true;

		if (index < 0)
		{
			isExactMatch[0] = false;
			index = ~index;
		}

		return index;
	}

	private int independentIndexToDependentIndex(int index)
	{
		// For example, index 4 with order 2 and yStride 3 gives 4*3*3 = 36.
		return index * (m_order + 1) * m_yStride;
	}

	/** 
	 Epoch for the independent values recorded in this object.
	*/
	@Nonnull
	private JulianDate m_epoch = new JulianDate();

	/** 
	 Indicates if the epoch has been set.
	*/
	private boolean m_epochSet;

	/** 
	 Independent variable array.
	*/
	private double[] m_independent;

	/** 
	 Number of elements in m_independent.
	*/
	private int m_independentSize;

	/** 
	 Dependent variable array.
	*/
	private double[] m_dependent;

	/** 
	 Number of elements in m_dependent.
	*/
	private int m_dependentSize;

	/** 
	 The order of the interpolators used.
	*/
	private int m_order;

	/** 
	 The number of elements in each dependent variable.
	*/
	private int m_yStride;

	/** 
	 The interpolator used to interpolate the data.
	*/
	private Interpolator m_interpolator;

	/** 
	 The desired interpolating degree.
	*/
	private int m_desiredDegree;
}
