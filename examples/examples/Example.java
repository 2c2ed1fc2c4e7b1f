package examples;

import java.util.Properties;

import com.fenranor.registry.access.RetryPolicies;
import com.fenranor.registry.access.ServiceApiConnector;

/**
 * Posts a JSON document to the registry's base endpoint and puts one to an endpoint below it.
 *
 * Usage: Example HOST PORT PROTOCOL
 */
public class Example {

	public static void main(String[] args) throws Exception {
		final Properties properties = new Properties();
		properties.setProperty("service.registry.host", args[0]);
		properties.setProperty("service.registry.port", args[1]);
		properties.setProperty("service.registry.protocol", args[2]);

		final ServiceApiConnector connector = ServiceApiConnector.from(properties);
		// true starts the idle-connection monitor thread; the policy makes at most 3 attempts per
		// request, 1000 ms apart.
		connector.initialize(true, RetryPolicies.multipleTimes(3, 1000));
		try {
			System.out.println(connector.post("{\"name\":\"orders\",\"version\":\"1.0.0\"}"));
			System.out.println(connector.put("/serviceapi/services/orders", "{\"status\":\"active\"}"));
		} finally {
			// Runs even when a request throws, so the monitor is always shut down.
			connector.destroy();
		}
	}
}
