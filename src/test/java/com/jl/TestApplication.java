/*
 * Spring Boot configuration root that the tests in this package start from.
 */
package com.jl;

import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class TestApplication {
}
