/*
 * Pairs a ResolveInfo with a mutable weight for ranking: compareTo puts higher weights first,
 * while equals and hashCode use only the weight's bits, so entries with equal weights are equal
 * whatever their ResolveInfo.
 */
package net.mivorio.dev220232.app214731;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

/**
 * 
 * A resolve info paired with a weight; instances sort by descending weight.
 * 
 */
public final class WeightedResolveInfo
    implements Comparable<Object>
{
    /**
     * The {@link ResolveInfo} of the resolved activity.
     */
    public final ResolveInfo resolveInfo;

    /**
     * Weight of the resolved activity. Higher value means higher priority.
     */
    public float weight;
    
    final ActivityHistoryModel owner;

    
    public WeightedResolveInfo(ActivityHistoryModel _model, 
    	ResolveInfo _resolveInfo)
    {
    	owner = _model;
        resolveInfo = _resolveInfo;
    }

    
    @Override
	public final int compareTo(Object _otherObject)
    {
        // Comparing with any other type throws ClassCastException.
        WeightedResolveInfo otherResolveInfo = (WeightedResolveInfo)_otherObject;

        // Raw float bits order non-negative weights like their values. Example: this 1.0f
        // (0x3F800000) against other 2.0f (0x40000000) gives 0x00800000, positive, so this sorts
        // after.
        return Float.floatToIntBits(otherResolveInfo.weight) - 
            Float.floatToIntBits(weight);
    }

    @Override
    public final boolean equals(Object _object)
    {
        if (this == _object) return true;
        if (_object == null) return false;
        if (getClass() != _object.getClass()) return false;

        WeightedResolveInfo other = (WeightedResolveInfo)_object;
        return Float.floatToIntBits(weight) == Float.floatToIntBits(other.weight);
    }

    @Override
    public final int hashCode()
    {
        return 31 + Float.floatToIntBits(weight);
    }

    @Override
    public final String toString()
    {
        final StringBuilder result = new StringBuilder();
        result.append("[");
        result.append("resolveInfo:").append(resolveInfo.toString());
        // BigDecimal prints the exact binary value of the float widened to double, so a weight of
        // 0.1f shows as 0.100000001490116119384765625.
        result.append("; weight:").append(new BigDecimal(weight));
        result.append("]");
        return result.toString();
    }
}
