package com.dorviza.wcrwf.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.jms.JMSException;

import org.apache.log4j.BasicConfigurator;

import com.dorviza.wcrwf.ApprovalListener;
import com.dorviza.wcrwf.WebCenterConfigBuilder;

/**
 * Listens for approval events on a WebCenter URL, prints each one, and sends each line read from
 * standard input as a test event. Arguments: webCenterURL ID [userName password]; with
 * credentials it connects as different LAN, else as same LAN.
 */
public class ApprovalExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: ApprovalExample webCenterURL ID [userName password]");
            System.exit(2);
        }
        BasicConfigurator.configure();
        WebCenterConfigBuilder builder = args.length == 4
                ? new WebCenterConfigBuilder(args[0], args[1], args[1], args[2], args[3], false)
                : new WebCenterConfigBuilder(args[0], args[1], args[1], true);
        ApprovalListener listener = new ApprovalListener(builder, message -> {
            try {
                System.out.println("Received event: Test=" + message.getObjectProperty("Test") + " SourceID="
                        + message.getStringProperty("SourceID"));
                message.acknowledge();
            } catch (JMSException e) {
                throw new RuntimeException(e);
            }
        });
        listener.start();
        if (!listener.waitUntilConnected(10000)) {
            System.out.println("Not connected: " + listener.getConnectionFailure());
            listener.stop();
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            listener.sendTestEvent(line);
        }
        Thread.sleep(2000); // give the events a moment to arrive
        listener.stop();
    }
}
