/*
 * Stand-in for the integration broker that emits monitoring events (it can't be had here).
 * Sends each event XML file it is given, in the order given, as a javax.jms.BytesMessage
 * to the queue MonEventLoaderMDB on the MDB host's embedded broker.
 */
package adv.mon.stubs;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class EventSender {
	public static final String BROKER_URL_DEFAULT = "tcp://localhost:61616";
	public static final String QUEUE_NAME = "MonEventLoaderMDB";

	/**
	 * Usage: EventSender FILE... (the broker URL may be set with -Dbroker.url).
	 */
	public static void main(String[] args) throws Exception {
		send(System.getProperty("broker.url", BROKER_URL_DEFAULT), args);
	}

	/**
	 * Send the content of each file as one BytesMessage.
	 */
	public static void send(String brokerUrl, String... files) throws Exception {
		Connection connection = connect(brokerUrl);
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(session.createQueue(QUEUE_NAME));
			for (String file : files) {
				BytesMessage message = session.createBytesMessage();
				message.writeBytes(Files.readAllBytes(Paths.get(file)));
				producer.send(message);
				System.out.println("Sent " + file);
			}
		} finally {
			connection.close();
		}
	}

	/**
	 * Connect to the broker, retrying for a minute while the host starts.
	 */
	private static Connection connect(String brokerUrl) throws Exception {
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
		for (int attempt = 1; ; attempt++) {
			try {
				Connection connection = factory.createConnection();
				connection.start();
				return connection;
			} catch (JMSException e) {
				if (attempt >= 60) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
	}
}
