package edu.lorvero.sss.dao.filter;

import edu.lorvero.sss.measure.TimeOfDayInterval;
import edu.lorvero.sss.measure.TimeUnits;
import edu.lorvero.sss.model.project.SchedulingBlock;
import edu.lorvero.sss.model.project.SchedulingType;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

public class LstFilter
        extends ExternalDataFilter<SchedulingBlock, Set<TimeOfDayInterval>>
{
    private static final Logger log = Logger.getLogger(LstFilter.class);
    private static final String DISPLAY_NAME = "LST Start Range";
    
    public LstFilter() {
        super(DISPLAY_NAME);
    }
    
    public LstFilter(Set<TimeOfDayInterval> value) {
        super(DISPLAY_NAME);
        setValue(value);
    }

    @Override
    public boolean allows(SchedulingBlock sb) {
        // A null set of ranges allows every block.
        if(!isActive() || getValue() == null)
            return true;
        
        //for fixed date scheduling blocks, let them all go.
        if (sb.getType().equals(SchedulingType.FIXED_DATE))
            return true;
        
        // A block with no LST start ranges, or an empty filter set, is blocked.
        for(TimeOfDayInterval sbRange : sb.getLstStartRanges())
            for(TimeOfDayInterval todi : getValue())
                if(todi.overlaps(sbRange))
                    return true;
        
        return false;
    }

    /**
     * Restricts dynamic scheduling blocks to those whose LST start ranges overlap any of
     * the filter's ranges, taking ranges that wrap around midnight into account.
     * Fixed date scheduling blocks are always allowed.
     * 
     * @param c
     * @param j
     */
    @Override
    public void addRestrictions(Criteria c, Junction j) {
        if(!isActive() || getValue() == null)
            return;
        
        //one criterion per filter range; an sb passes if any of them matches
        Disjunction disjunction = Restrictions.disjunction();
        
        for(TimeOfDayInterval todi : getValue()) {
            //the filter range bounds in seconds since midnight
            BigDecimal filterStart = todi.getStart().getTimeSinceMidnight().toUnits(TimeUnits.SECOND);
            BigDecimal filterEnd = todi.getEnd().getTimeSinceMidnight().toUnits(TimeUnits.SECOND);
            disjunction.add(createCriterion(filterStart, filterEnd));
        }
        
        Criterion dyn = Restrictions.and(Restrictions.eq("type", SchedulingType.DYNAMIC), disjunction);
        Criterion fixed = Restrictions.eq("type", SchedulingType.FIXED_DATE);
        
        addRestriction(c, j, Restrictions.or(fixed, dyn));
    }

    //the {alias} is filled in by hibernate.
    private Criterion createCriterion(BigDecimal fs, BigDecimal fe) {
        
        // A range wraps past midnight when its start is greater than its end. The four clauses
        // cover neither range wrapping, only the filter wrapping, only the block range wrapping,
        // and both wrapping. When both wrap, both contain midnight, so they always overlap.
        final String sql = "{alias}.id in (select distinct sb.id " +
                "from schedblock sb join schedblock_lststartranges lst on sb.id = lst.schedblock_id " +
                "where ((lst.earliest <= lst.latest AND %6.3f <= %6.3f AND lst.latest >= %6.3f AND lst.earliest <= %6.3f) " +
                          "OR (lst.earliest <= lst.latest AND %6.3f >  %6.3f AND (lst.latest >= %6.3f OR lst.earliest <= %6.3f)) " +
                          "OR (lst.earliest >  lst.latest AND %6.3f <= %6.3f AND (lst.latest >= %6.3f OR lst.earliest <= %6.3f)) " +
                          "OR (lst.earliest >  lst.latest AND %6.3f >  %6.3f)"+
                   "))";
        
        // The 14 arguments alternate fs and fe to fill the seven placeholder pairs in order. For
        // example, 5400 is printed as "5400.000".
        return Restrictions.sqlRestriction(String.format(Locale.ROOT, sql, fs,fe,fs,fe,fs,fe,fs,fe,fs,fe,fs,fe,fs,fe));
    }
    
    @Override
    protected void updateValue(Set<TimeOfDayInterval> range) {
        value = range;
    }

    @Override
    protected Set<TimeOfDayInterval> parseValue(String range) throws IllegalArgumentException {
        if(range != null) {
            range = range.trim();
            if(range.length() > 0) {
                Set<TimeOfDayInterval> lsts = new HashSet<TimeOfDayInterval>();
                //the intervals in the set are separated by ','
                for (String lst: range.split(","))
                    lsts.add(TimeOfDayInterval.parse(lst));
                return lsts;
            }
        }
        return null;
    }
    @Override
    protected void refreshValue() {
        return;
    }

}
