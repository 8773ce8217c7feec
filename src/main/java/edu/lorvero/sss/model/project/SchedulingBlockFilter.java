/*
 * Selects scheduling blocks by their scheduling status: a block passes only if it is non-null and
 * its status is in the allowed set. A new filter allows every status, setExecStatuses narrows the
 * set, and selectFrom applies the test to each element of a mixed collection.
 */
package edu.lorvero.sss.model.project;

import edu.lorvero.sss.util.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

/**
 * Class used for filtering scheduling blocks in some other system of
 * objects (such as caches, collections, etc.).
 */
public class SchedulingBlockFilter implements Filter<SchedulingBlock>
{
    // Fields follow:

    private EnumSet<SchedulingStatus> schedStatuses = EnumSet.noneOf(SchedulingStatus.class);

    // Methods follow:

    public SchedulingBlockFilter()
    {
        this.clearAll();
    }

    public void clearAll()
    {
        this.clearExecStatuses();
    }

    public void clearExecStatuses()
    {
        // Adds every status value, so afterwards only a null block is blocked.
        this.schedStatuses.addAll(Arrays.asList(SchedulingStatus.values()));
    }

    public void setExecStatuses(SchedulingStatus... goodStatuses)
    {
        // Replaces the set rather than adding to it, so a call with no arguments leaves it empty
        // and every block is blocked.
        this.schedStatuses.clear();
        for (SchedulingStatus ess : goodStatuses) {
            this.schedStatuses.add(ess);
        }
    }

    public boolean blocks(SchedulingBlock sb)
    {
        if (sb == null) {
            return true;
        }
        if (!this.schedStatuses.contains(sb.getSchedulingStatus())) {
            return true;
        }
        return false;
    }

    public boolean allows(SchedulingBlock sb)
    {
        return !this.blocks(sb);
    }

    public Collection<SchedulingBlock> selectFrom(Collection<?> bag)
    {
        Collection<SchedulingBlock> selection = new ArrayList<SchedulingBlock>();
        // Elements that are not SchedulingBlock instances, nulls included, are skipped; allowed
        // blocks keep the order in which the bag iterates.
        for (Object candidate : bag) {
            if (candidate instanceof SchedulingBlock) {
                SchedulingBlock sb = (SchedulingBlock) candidate;
                if (this.allows(sb)) {
                    selection.add(sb);
                }
            }
        }
        return selection;
    }
}
