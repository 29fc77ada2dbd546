/*
 * Declares an empty class with no fields, methods or behavior.
 */
package it.rentadex.ediary;

public class OnBoot {}
