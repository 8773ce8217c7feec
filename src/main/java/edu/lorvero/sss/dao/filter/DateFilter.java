package edu.lorvero.sss.dao.filter;

import edu.lorvero.sss.measure.TimeInterval;
import edu.lorvero.sss.model.project.SchedulingBlock;
import edu.lorvero.sss.model.project.SchedulingType;

import java.util.Date;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

public class DateFilter
        extends ExternalDataFilter<SchedulingBlock, TimeInterval>
{
    private static final Logger log = Logger.getLogger(DateFilter.class);
    private static final String DISPLAY_NAME = "Date Range";
    
    // to expand dates +/-
    private final long milliSecondsInADay = 24 * 3600 * 1000; 
    
    public DateFilter() {
        super(DISPLAY_NAME);
    }
    
    public DateFilter(TimeInterval ti) {
        super(DISPLAY_NAME);
        setValue(ti);
    }

    @Override
    public boolean allows(SchedulingBlock sb) {
        
        if(!isActive())
            return true;
        
        // While active, a filter with no range is off and allows every scheduling block in memory.
        if (value == null)
            return true;
        
        Date filterStart = value.getStart();
        Date filterEnd = value.getEnd();
        // pad the date filter by plus and minus 24 hours to account
        // for days beyond the day of observation, UTC.
        Date filterStartMinus24Hours = new Date(filterStart.getTime() - milliSecondsInADay);
        // For example, a range of the 10th 00:00 to the 12th 00:00 widens to the 9th 00:00 to the
        // 13th 00:00.
        Date filterEndPlus24Hours = new Date(filterEnd.getTime() + milliSecondsInADay);

        // Only the padded end is checked, so a dynamic block passes however long ago its preferred
        // range started.
        if (sb.getType() == SchedulingType.DYNAMIC) {
            // sb starts before filterEndPlus24Hours
            return sb.getPreferredDateRange().getStart().before(filterEndPlus24Hours);
        } else if (sb.getType() == SchedulingType.FIXED_DATE) {
        	// check if the fixed start time is in the filtered time interval.
        	TimeInterval adjustedFilterTimeInterval = new TimeInterval(filterStartMinus24Hours,filterEndPlus24Hours);
        	return adjustedFilterTimeInterval.contains(sb.getFixedStartTime());
        } else
            throw new UnsupportedOperationException(sb.getType() + " is not a supported type.");
    }

    @Override
    public void addRestrictions(Criteria c, Junction j) {
        // With no range, no SQL restriction is added.
        if (!isActive() || value == null)
            return;
        
        Date filterStart = value.getStart();
        Date filterEnd = value.getEnd();
        
        // pad the date filter by plus and minus 24 hours to account
        // for days beyond the day of observation, UTC.
        Date filterStartMinus24Hours = new Date(filterStart.getTime() - milliSecondsInADay);
        Date filterEndPlus24Hours = new Date(filterEnd.getTime() + milliSecondsInADay);
        
        // dynamic scheduling block:
        // preferred dates start before the end of the desired date range
        // always conservative - includes all possible baseline starts.
        Criterion dyn = 
                Restrictions.and(Restrictions.eq("type", SchedulingType.DYNAMIC), 
                        Restrictions.le("preferredDateRange.start", filterEndPlus24Hours));
        
        // fixed scheduling block:
        // start date is within requested date range.
        Criterion fixed = Restrictions.and(Restrictions.eq("type", SchedulingType.FIXED_DATE),
                Restrictions.between("fixedStartTime",filterStartMinus24Hours,filterEndPlus24Hours));
        
        // Rows of any other scheduling type match neither branch, so they are excluded. The
        // between test includes both of its end points.
        addRestriction(c, j, Restrictions.or(fixed, dyn));
    }
    
    @Override
    protected void updateValue(TimeInterval range) {
        value = range;
    }

    @Override
    protected TimeInterval parseValue(String range) throws IllegalArgumentException {
        if(range != null) {
            range = range.trim();
            
            //an empty string means we are setting this filter to be 'off'
            //so leave the value as null.
            if(range.length() > 0) {
                // Null or blank text returns null, which turns the date restriction off.
                return TimeInterval.parse(range);
            }
        }
        return null;
    }

    @Override
    protected void refreshValue() {
        return;
    }

    
}
