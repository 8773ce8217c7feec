/*
 * Combines any number of filters into one whose allows result is the AND or OR of theirs, checked
 * in list order and stopping as soon as the answer is known. The list and operator stay changeable
 * through chained add and remove calls and setOperator, and validate keeps the operator to AND or
 * OR both in the constructor and on change. blocks is always the negation of allows.
 */
package edu.lorvero.sss.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CompoundFilter<T> implements Filter<T>
{
    public CompoundFilter()
    {
        // With no arguments the filter is an empty AND filter, which allows everything until
        // filters are added.
        this(null, LogicalOperator.AND);
    }
    
    public CompoundFilter(Collection<? extends Filter<T>> filters, LogicalOperator operator)
    {
        validate(operator);
        this.operator = operator;
        this.filters = new ArrayList<Filter<T>>();
        if (filters != null)
        {
            // Unlike add, the constructor copies the collection as given, so duplicate and null
            // entries are kept.
            this.filters.addAll(filters);
        }
    }

    public CompoundFilter<T> add(Filter<T> newFilter)
    {
        // Null filters and ones already present (by equals) are skipped, so add never creates a
        // duplicate; addAll does no such check.
        if (newFilter != null && !filters.contains(newFilter))
        {
            filters.add(newFilter);
        }
        
        return this;
    }
    
    public CompoundFilter<T> addAll(Collection<? extends Filter<T>> newFilters)
    {
        if (newFilters != null)
        {
            filters.addAll(newFilters);
        }
        
        return this;
    }
    
    public CompoundFilter<T> remove(Filter<T> unwantedFilter)
    {
        if (unwantedFilter != null)
        {
            // The loop runs until contains is false because List.remove drops only the first equal
            // element, and addAll or the constructor may have added copies.
            while (filters.contains(unwantedFilter))
            {
                filters.remove(unwantedFilter);
            }
        }
        
        return this;
    }
    
    public CompoundFilter<T> removeAll(Collection<? extends Filter<T>> unwantedFilters)
    {
        for (Filter<T> unwantedFilter : unwantedFilters)
        {
            remove(unwantedFilter);
        }
        
        return this;
    }
    
    public CompoundFilter<T> removeAllFilters()
    {
        filters.clear();
        return this;
    }
    
    public void setOperator(LogicalOperator newOperator)
    {
        validate(newOperator);
        operator = newOperator;
    }
    
    private void validate(LogicalOperator newOperator)
    {
        boolean isValid = newOperator != null &&
                          (newOperator == LogicalOperator.AND ||
                           newOperator == LogicalOperator.OR);
        if (!isValid)
        {
            throw new IllegalArgumentException(newOperator +
                                               " is not a valid operator for CompoundFilter.  Must be AND or OR.");
        }
    }
    
    @Override
    public boolean allows(T particle)
    {
        // with no filters defined, everything is allowed
        if (filters.size() == 0)
        {
            return true;
        }
        
        boolean passesThrough;
        
        switch (operator)
        {
            case AND:
                // satisfied only if all AND'ed filters allow the particle
                passesThrough = true;
                // Order matters when filters cost time or have side effects: with filters [A
                // rejects, B allows], AND returns false after calling only A, while OR calls both
                // and returns true.
                for (Filter<T> filter : filters)
                {
                    if (!filter.allows(particle))
                    {
                        // found one we can't pass
                        passesThrough = false;
                        break;
                    }
                }
                break;
            case OR:
                // satisfied if any one OR'ed filter allows the particle
                passesThrough = false;
                for (Filter<T> filter : filters)
                {
                    if (filter.allows(particle))
                    {
                        // if one wins, it passes through
                        passesThrough = true;
                        break;
                    }
                }
                break;
            default:
                throw new RuntimeException("Programmer Error.  CompoundFilter.allows does not know about LogicalOperator." + operator.name());
        }
        
        return passesThrough;
    }
    
    @Override
    public boolean blocks(T particle)
    {
        return !allows(particle);
    }

    
    private List<Filter<T>> filters;
    private LogicalOperator operator;
}
