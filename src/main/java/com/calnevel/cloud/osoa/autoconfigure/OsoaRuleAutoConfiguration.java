/*
 * An empty public class with no fields, methods or annotations.
 */
package com.calnevel.cloud.osoa.autoconfigure;

public class OsoaRuleAutoConfiguration {

}
