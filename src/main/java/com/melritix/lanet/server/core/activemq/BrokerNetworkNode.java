/*
 * A standalone Swing tool that starts an embedded, non-persistent ActiveMQ broker on a given port.
 * It links that broker to up to nine neighbor brokers through static network connectors and can
 * publish and/or subscribe on one shared topic. main parses the command line into a Config, then
 * builds the frame on the Swing event thread. The frame's constructor builds the panel before
 * start() launches the broker, the receiver and the sender. The sender tags each message with this
 * node's name. The receiver counts messages per sender name and adds a display row the first time
 * a name appears. Bad arguments print usage and exit with status 1.
 */
package com.melritix.lanet.server.core.activemq;

import com.jidesoft.plaf.LookAndFeelFactory;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.Log4jUtils;

import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.network.DiscoveryNetworkConnector;
import org.apache.activemq.network.NetworkConnector;
import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.apache.commons.collections15.Factory;
import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BrokerNetworkNode extends JFrame {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Caps the numbered options at neighbor1 through neighbor9; createOptions and parseConfig both
     * loop to this bound.
     */
    private static final int MAX_NEIGHBORS = 9;

    private static final String TOPIC_NAME = "topic";

    /**
     * Computed once at class load from the printable character table and reused as the text of
     * every sent message.
     */
    private static final String PAYLOAD = StringUtils.createRandomGenerator(new String(createPayloadChars()), 2048).get();

    /**
     * Fills one slot per character from space to tilde inclusive, at index ch - from: 126 - 32 + 1
     * = 95 characters.
     */
    private static char[] createPayloadChars() {
        final char from = ' ';
        final char to = '~';

        char[] chars = new char[to - from + 1];
        for (char ch = from; ch <= to; ch++) {
            chars[ch - from] = ch;
        }
        return chars;
    }

    public static void main(String... args) throws Exception {
        Log4jUtils.configureConsoleAppender(Level.INFO);

        LookAndFeelFactory.installDefaultLookAndFeelAndExtension();

        // Parsing runs on the main thread and may call System.exit before any UI exists.
        final Config config = parseConfig(args);

        // The frame is built on the event thread. If showUi throws, the error is only logged and
        // no window appears.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    showUi(config);
                }
                catch (Exception e) {
                    LOGGER.error("", e);
                }
            }
        });
    }

    private static void showUi(Config config) throws Exception {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }

        JFrame frame = new BrokerNetworkNode(config);
        frame.pack();
        UiUtils.centerWindow(frame);
        frame.setVisible(true);
    }

    /**
     * Kept as a field because received() appends rows to it after construction.
     */
    private JPanel mainPanel;
    /**
     * One read-only field per sending broker name. It is a plain HashMap, touched only on the
     * event thread.
     */
    private final Map<String, JTextField> receivedTextMap = new HashMap<>();
    /**
     * LazyMap creates an AtomicInteger at 0 on the first get for a name, so received() never sees
     * a null counter.
     */
    private final Map<String, AtomicInteger> receivedCountMap = LazyMap.decorate(new HashMap<String, AtomicInteger>(), new Factory<AtomicInteger>() {
        @Override
        public AtomicInteger create() {
            return new AtomicInteger(0);
        }
    });

    /**
     * EXIT_ON_CLOSE ends the JVM, broker and sender thread included. The content pane is set
     * before start() so incoming messages have a panel to add rows to.
     */
    private BrokerNetworkNode(Config config) throws Exception {
        super("BrokerNetworkNode: " + config.brokerName);
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        setContentPane(mainPanel = createMainPanel(config));
        start(config);
    }

    private JPanel createMainPanel(Config config) {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }

        // Two columns: a label, then a field that grows to fill the width.
        JPanel panel = new JPanel(new MigLayout("fillx", "[][grow, fill]", ""));

        JTextField nameText = new JTextField(config.brokerName, 50);
        nameText.setEditable(false);
        panel.add(new JLabel("Node name:"), "");
        panel.add(nameText, "wrap");

        JTextField portText = new JTextField(String.valueOf(config.brokerPort));
        portText.setEditable(false);
        panel.add(new JLabel("Port:"), "");
        panel.add(portText, "wrap");

        // Checkboxes are disabled: they only show the parsed settings.
        JCheckBox publishCheck = new JCheckBox(config.publishInterval != null ? String.format("Publish (every %s ms)", config.publishInterval) : "Publish", config.publishInterval != null);
        publishCheck.setEnabled(false);
        panel.add(publishCheck, "span, wrap");

        JCheckBox subscribeCheck = new JCheckBox("Subscribe", config.subscribe);
        subscribeCheck.setEnabled(false);
        panel.add(subscribeCheck, "span, wrap");

        panel.add(new JLabel("Neighbor nodes to connect to:"), "span, wrap");

        for (Neighbor neighbor : config.neighbors) {
            String label = String.format("%s:%s (duplex = %s, ttl = %s)", neighbor.host, neighbor.port, neighbor.duplex, neighbor.ttl);
            panel.add(new JLabel(label), "gap left 12, span, wrap");
        }

        panel.add(new JLabel(" "), "wrap");
        panel.add(new JLabel("Received message statistics:"), "span, wrap");

        return panel;
    }

    /**
     * The broker starts first because its connection is needed by both the receiver and the
     * sender. Both use the same topic, so a node that publishes and subscribes also counts its own
     * messages under its own name.
     */
    private void start(Config config) throws Exception {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }

        Connection connection = startBroker(config);
        if (config.subscribe) {
            startReceiver(connection);
        }

        if (config.publishInterval != null) {
            startSender(connection, config.publishInterval, config.brokerName);
        }
    }

    public void startReceiver(final Connection connection) throws Exception {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        // A non-transacted session that acknowledges each message automatically.
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

        Destination dest = session.createTopic(TOPIC_NAME);
        MessageConsumer consumer = session.createConsumer(dest);

        // The listener is called on a JMS delivery thread, so all Swing and map work is handed to
        // the event thread.
        consumer.setMessageListener(new MessageListener() {
            @Override
            public void onMessage(final Message message) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A message without a "brokerName" property makes received() throw;
                            // the exception is caught and logged here.
                            BrokerNetworkNode.this.received(message.getStringProperty("brokerName"));
                        }
                        catch (Exception e) {
                            LOGGER.error("", e);
                        }
                    }
                });
            }
        });
    }

    private void received(String brokerName) {
        if (brokerName == null) {
            throw new IllegalArgumentException("brokerName is null");
        }

        JTextField receivedText = receivedTextMap.get(brokerName);

        // On the first message from a broker, a label and field row is appended and the frame is
        // repacked to fit it.
        if (receivedText == null) {
            receivedText = new JTextField(50);
            receivedText.setEditable(false);

            mainPanel.add(new JLabel(String.format("Broker \"%s\":", brokerName)), "gap left 12");
            mainPanel.add(receivedText, "wrap");

            pack();
            receivedTextMap.put(brokerName, receivedText);
        }

        AtomicInteger count = receivedCountMap.get(brokerName);
        int countValue = count.incrementAndGet();
        // %2$tF and %2$tT both format the second argument, the current time, as date and time of
        // day. A count of 1234 shows as "1,234 messages".
        receivedText.setText(String.format("%,d messages (last message: %2$tF %2$tT)", countValue, System.currentTimeMillis()));
    }

    public static void startSender(final Connection connection, final long sendInterval, final String brokerName) throws Exception {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        // Zero is allowed and means no pause between sends.
        if (sendInterval < 0) {
            throw new IllegalArgumentException("sendInterval is negative");
        }

        if (brokerName == null) {
            throw new IllegalArgumentException("brokerName is null");
        }

        // The session is created on the caller's thread and then used only by the sender thread
        // started below.
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

        Destination dest = session.createTopic(TOPIC_NAME);
        final MessageProducer producer = session.createProducer(dest);

        // Sends until an exception occurs; the error is logged and the thread ends, and nothing
        // restarts it.
        ThreadManagement.performInThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int id = 0;
                    while (true) {
                        TextMessage msg = session.createTextMessage();
                        msg.setStringProperty("brokerName", brokerName);
                        msg.setText(PAYLOAD);
                        producer.send(msg);

                        // Pause between messages, in milliseconds per the publish option.
                        ThreadUtils.sleepUninterruptibly(sendInterval);
                        id++;
                    }
                }
                catch (Exception e) {
                    LOGGER.error("sender failed", e);
                }
            }
        });
    }

    private static Connection startBroker(Config config) throws Exception {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }

        // No JMX, no shutdown hook and no persistence, so all broker state lives in memory for
        // this process only.
        BrokerService brokerService = new BrokerService();

        brokerService.setBrokerName(config.brokerName);
        brokerService.setUseJmx(false);
        brokerService.setUseShutdownHook(false);
        brokerService.setPersistent(false);
        // Network connectors start asynchronously, so an unreachable neighbor does not hold up
        // broker startup.
        brokerService.setNetworkConnectorStartAsync(true);

        // Listens on all interfaces; the same URL is reused for the local client connection below.
        String url = String.format("tcp://0.0.0.0:%s", config.brokerPort);
        brokerService.addConnector(url);

        // Reconnect delays start at 1000 ms and double up to 30000 ms: 1, 2, 4, 8, 16, then 30 s.
        long initialReconnectDelay = 1000;
        long maxReconnectDelay = 30000;
        int backOffMultiplier = 2;

        for (Neighbor neighbor : config.neighbors) {
            String brokerUrl = String.format("static:(tcp://%s:%s)?initialReconnectDelay=%s&maxReconnectDelay=%s&backOffMultiplier=%s", neighbor.host, neighbor.port, initialReconnectDelay, maxReconnectDelay, backOffMultiplier);

            NetworkConnector connector = new DiscoveryNetworkConnector(new URI(brokerUrl));
            // TTL limits how many broker hops a message may travel. Duplex lets one connection
            // carry traffic both ways. dynamicOnly forwards only for destinations that have active
            // consumers.
            connector.setNetworkTTL(neighbor.ttl);
            connector.setDuplex(neighbor.duplex);
            connector.setDynamicOnly(true);

            brokerService.addNetworkConnector(connector);
        }

        brokerService.start();
        // Blocks until the broker is running, so the client connection below can reach it.
        brokerService.waitUntilStarted();

        // Null user name and password.
        ConnectionFactory factory = new ActiveMQConnectionFactory(null, null, url);
        Connection connection = factory.createConnection();
        connection.start();

        return connection;
    }

    private static Options createOptions() {
        Options options = new Options();

        // OptionBuilder keeps static state: each group of with/has calls must come right before
        // its create call, which uses that state and resets it.
        OptionBuilder.withDescription("default duplex (true or false)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("duplex");
        options.addOption(OptionBuilder.create("duplex"));

        OptionBuilder.withDescription("default network ttl (in hops)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("hops");
        options.addOption(OptionBuilder.create("ttl"));

        OptionBuilder.withDescription("publish messages with the given interval (in milliseconds)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("publishIntervalMillis");
        options.addOption(OptionBuilder.create("publish"));

        OptionBuilder.withDescription("subscribe to messages");
        options.addOption(OptionBuilder.create("subscribe"));

        for (int i = 1; i <= MAX_NEIGHBORS; i++) {
            OptionBuilder.withDescription("connect to a neighboring broker");
            OptionBuilder.hasArg();
            OptionBuilder.withArgName("host:port[:duplex[:ttl]]");
            options.addOption(OptionBuilder.create("neighbor" + i));
        }

        return options;
    }

    private static Config parseConfig(String[] args) throws ParseException {
        Options options = createOptions();
        Parser parser = new BasicParser();
        CommandLine command = parser.parse(options, args);

        String[] remainingArgs = command.getArgs();
        // Exactly two positional arguments are required, the name and the port. exitWithUsage does
        // not return.
        if (remainingArgs.length != 2) {
            exitWithUsage();
        }

        try {
            Config config = new Config();

            config.brokerName = remainingArgs[0];

            // A non-numeric port throws NumberFormatException, which the catch below turns into
            // usage and exit.
            config.brokerPort = Integer.parseInt(remainingArgs[1]);
            if (config.brokerPort < 0 || config.brokerPort > 65535) {
                exitWithUsage();
            }

            // Defaults used for any neighbor that does not set its own duplex or ttl: duplex true,
            // ttl 100.
            boolean defaultDuplex = true;
            if (command.hasOption("duplex")) {
                defaultDuplex = parseBoolean(command.getOptionValue("duplex"));
            }

            int defaultTtl = 100;
            if (command.hasOption("ttl")) {
                defaultTtl = Integer.parseInt(command.getOptionValue("ttl"));
                if (defaultTtl < 0) {
                    exitWithUsage();
                }
            }

            if (command.hasOption("publish")) {
                // publishInterval stays null unless this option is given; null means the node does
                // not publish.
                config.publishInterval = Long.parseLong(command.getOptionValue("publish"));
                if (config.publishInterval < 0) {
                    exitWithUsage();
                }
            }

            config.subscribe = command.hasOption("subscribe");

            for (int i = 1; i <= MAX_NEIGHBORS; i++) {
                String optionName = "neighbor" + i;
                if (command.hasOption(optionName)) {
                    // "hostA:61617:false:3" gives host hostA, port 61617, duplex false, ttl 3.
                    // "hostA:61617" takes the default duplex and ttl. Fewer than two parts exits.
                    String[] neighborConfig = command.getOptionValue(optionName).split(":");
                    if (neighborConfig.length < 2) {
                        exitWithUsage();
                    }

                    Neighbor neighbor = new Neighbor();
                    config.neighbors.add(neighbor);

                    neighbor.host = neighborConfig[0];
                    if (neighbor.host.isEmpty()) {
                        exitWithUsage();
                    }

                    neighbor.port = Integer.parseInt(neighborConfig[1]);
                    if (neighbor.port < 0 || neighbor.port > 65535) {
                        exitWithUsage();
                    }

                    neighbor.duplex = defaultDuplex;
                    if (neighborConfig.length >= 3) {
                        neighbor.duplex = parseBoolean(neighborConfig[2]);
                    }

                    neighbor.ttl = defaultTtl;
                    if (neighborConfig.length >= 4) {
                        neighbor.ttl = Integer.parseInt(neighborConfig[3]);
                        if (neighbor.ttl < 0) {
                            exitWithUsage();
                        }
                    }
                }
            }

            return config;
        }
        catch (NumberFormatException nfe) {
            exitWithUsage();
            return null;
        }
    }

    /**
     * Accepts only exact lowercase "true" or "false"; "TRUE" is rejected. It throws
     * NumberFormatException so parseConfig's single catch handles it like a bad number.
     */
    private static boolean parseBoolean(String value) {
        if (value.equals("true")) {
            return true;
        }
        else if (value.equals("false")) {
            return false;
        }
        else {
            throw new NumberFormatException("not a boolean: " + value);
        }
    }

    private static void exitWithUsage() {
        Options options = createOptions();
        HelpFormatter formatter = new HelpFormatter();
        PrintWriter pw = new PrintWriter(System.out);
        // Prints the usage line and all options at width 80 with padding 2, then exits with status
        // 1.
        formatter.printHelp(pw, 80, String.format("java %s name port [OPTIONS]", BrokerNetworkNode.class.getName()), "", options, 2, 2, "");
        pw.flush();
        System.exit(1);
    }

    private static class Config {
        private String brokerName;
        private int brokerPort;
        /**
         * A boxed Long so that null can mean "do not publish".
         */
        private Long publishInterval;
        private boolean subscribe;
        /**
         * Filled in numbered option order; options that are not given leave no entry.
         */
        private final List<Neighbor> neighbors = new ArrayList<Neighbor>();
    }

    private static class Neighbor {
        private String host;
        private int port;
        private int ttl;
        private boolean duplex;
    }
}
