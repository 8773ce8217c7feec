/*
 * Names seven logical operators; the enum itself evaluates none of them.
 */
package edu.lorvero.sss.util;

public enum LogicalOperator {

    AND, OR, NOT, XOR, NAND, NOR, NXOR;

}
