/*
 * Test client for example-service under path provider with a 500 ms class timeout. It covers GET
 * calls, default methods, overloads, error replies and per-method timeouts.
 */
package com.calnevel.cloud.osoa.starter;

import com.calnevel.cloud.osoa.example.Greeting;
import com.calvatro.soa.client.annotation.SoaMethodClient;
import com.calvatro.soa.client.annotation.SoaMethodParam;
import com.calvatro.soa.client.annotation.SoaServiceClient;

import org.springframework.web.bind.annotation.RequestMethod;

@SoaServiceClient(name = "example-service", path = "provider", timeout = 500)
public interface ProviderClient {

    Greeting echo(Greeting greeting);

    @SoaMethodClient(method = RequestMethod.GET)
    String query(@SoaMethodParam("name") String who, int age);

    /**
     * Runs on the proxy itself and calls query with age 18, so "ann" gives "ann is 18".
     */
    default String queryAdult(String who) {
        return query(who, 18);
    }

    String find(String id);

    /**
     * Overload of find; the test expects each overload to reach the MD5 of its own signature as
     * its path.
     */
    String find(Integer id);

    String fail();

    String failWithoutBody();

    String slow();

    @SoaMethodClient(timeout = 5000, path = "slow")
    String slowWithLongerTimeout();

    @SoaMethodClient(timeout = 100, path = "slow")
    String slowWithShortTimeout();
}
