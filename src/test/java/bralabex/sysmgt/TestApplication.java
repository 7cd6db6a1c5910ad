package bralabex.sysmgt;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

/**
 * The host of the tests: Spring Boot's auto-configuration alone, on H2 in memory.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApplication {
}
