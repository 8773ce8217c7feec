/*
 * Orders source groups by case-sensitive String comparison of their names; a group with a null
 * name causes a NullPointerException.
 */
package edu.lorvero.sss.model.source;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders source groups by name.
 */
class SourceGroupNameComparator implements Comparator<SourceGroup>, Serializable
{
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(SourceGroup group1, SourceGroup group2)
    {
        return group1.getName().compareTo(group2.getName());
    }
}
