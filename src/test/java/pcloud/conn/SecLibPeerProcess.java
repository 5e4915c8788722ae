package pcloud.conn;

/**
 * A second instance of the program's peer link, run in its own process by SecLibConnectionPoolTest: it signs in to
 * the group and stays in it until its standard input is closed.
 */
public class SecLibPeerProcess {

	public static void main(String[] args) throws Exception {
		SecLibManager nts = SecLibManager.getInstance();
		nts.initialize(SecLibConnectionPoolTest.config(args[0], args[1], args[2], Integer.parseInt(args[3])));
		// read returns −1 only at end of input, which happens when the parent closes the stream.
		while (System.in.read() >= 0) {
		}
		nts.shutdown();
		// Exits so that leftover threads cannot keep the process alive.
		System.exit(0);
	}
}
