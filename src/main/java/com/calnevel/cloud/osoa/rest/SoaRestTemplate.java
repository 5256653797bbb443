/*
 * RestTemplate subclass with no added behavior; the configuration builds the shared template from
 * this type.
 */
package com.calnevel.cloud.osoa.rest;

import org.springframework.web.client.RestTemplate;

public class SoaRestTemplate extends RestTemplate {
}
