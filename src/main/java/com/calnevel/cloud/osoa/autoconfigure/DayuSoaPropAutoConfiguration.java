/*
 * Spring Boot binds the properties object, and this configuration copies it into the static holder
 * when it is constructed. Code outside the container can then read it through
 * DayuSoaPropHolder.getProperties().
 */
package com.calnevel.cloud.osoa.autoconfigure;

import com.calnevel.cloud.osoa.config.DayuSoaPropHolder;
import com.calnevel.cloud.osoa.config.DayuSoaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(DayuSoaProperties.class)
public class DayuSoaPropAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(DayuSoaPropAutoConfiguration.class);

    public DayuSoaPropAutoConfiguration(DayuSoaProperties properties) {
        // On null only a warning is logged, and the holder keeps its previous value, which is null
        // if nothing set it.
        if(null==properties) {
            logger.warn("dayu soa prop content is null!!!");
            return;
        }
        DayuSoaPropHolder.setProperties(properties);
    }
}
