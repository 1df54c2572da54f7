/*
 * Starts the desktop tool. It loads system properties first; if that fails, the stack trace is
 * printed and startup goes on. It then shows one window with the CIP conversion panel above a
 * separator and a MakeDeployablePanel below. Closing the window ends the JVM.
 */
package dtv.crypto.convert;

import dtv.util.config.SystemPropertiesLoader;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Thick-client GUI-based entry-point for converting CIP files. 
 */
public class CipherConverterMain {

	public static void main(String[] args) {
		
		// Runs before any panel is built, so the panels' defaults can read the loaded properties.
		try {
			new SystemPropertiesLoader().loadSystemProperties();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(makeContent());
		frame.pack();
		frame.setVisible(true);
	}


	/**
	 * Creates the main window content.
	 */
	private static JPanel makeContent() {
		JPanel parent = new JPanel(new GridBagLayout());
		
		GridBagConstraints constraints = new GridBagConstraints();
		// One column, rows 0 to 2; HORIZONTAL makes every child stretch to the widest one.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridy = 0;
		constraints.gridx = 0;
		parent.add(new CipherConverterPanel(), constraints);
		
		constraints.gridy = 1;
		parent.add(new JSeparator(), constraints);
		
		constraints.gridy = 2;
		parent.add(new MakeDeployablePanel(), constraints);
		
		return parent;
	}

}
