/*
 * Declares a client for example-service at path provider, bound to versions v1 and v2 with one
 * bean name per version.
 */
package com.calnevel.cloud.osoa.starter;

import com.calvatro.soa.client.annotation.SoaMethodClient;
import com.calvatro.soa.client.annotation.SoaServiceClient;

@SoaServiceClient(name = "example-service", path = "provider", serviceVersion = {"v1", "v2"}, beanNames = {"versionedV1", "versionedV2"})
public interface VersionedClient {

    String version();

    @SoaMethodClient(specificVersion = "v2", path = "version")
    String onlyInV2();
}
