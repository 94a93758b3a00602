/*
 * Declares an empty public class with no fields or methods.
 */
package com.fenratix.circleback;

public class DataBindingTriggerClass {}
