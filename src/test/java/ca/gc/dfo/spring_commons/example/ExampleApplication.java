package ca.gc.dfo.spring_commons.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The example application: it scans the library's package and supplies the classes that the
 * library leaves to applications.
 */
@SpringBootApplication(scanBasePackages = "ca.gc.dfo.spring_commons")
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
