/*
 * Empty public class with no members.
 */
package com.syrofen.jgdb.api.gdb;

public class Class1
{
}
