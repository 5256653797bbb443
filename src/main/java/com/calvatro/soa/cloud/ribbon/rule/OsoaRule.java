/*
 * Declares an empty class with no fields or methods.
 */
package com.calvatro.soa.cloud.ribbon.rule;

public class OsoaRule{

}
