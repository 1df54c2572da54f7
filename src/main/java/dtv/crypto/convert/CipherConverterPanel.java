/*
 * Swing form with four text fields: old salt, new salt, input directory and output directory. Both
 * salts start with the default encryption seed and both directories start with the key store
 * location. Because the directories start out equal, CipherConverter rejects the run until the
 * user changes one of them. The button builds a CipherConverter from the current field texts. It
 * then shows the per-file results, or the failure, in a dialog.
 */
package dtv.crypto.convert;

import dtv.util.StringUtils;
import dtv.util.crypto.SecretKeyCipherManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GUI for converting CIP files. 
 */
class CipherConverterPanel extends JPanel {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LogManager.getLogger();

	private final JTextField _inputSalt = new JTextField();
	private final JTextField _outputSalt = new JTextField();
	private final JTextField _inputDir = new JTextField();
	private final JTextField _outputDir = new JTextField();
	private boolean _detailedMessages = false;


	CipherConverterPanel() {
		setLayout(new GridBagLayout());
		
		// The same seed fills both fields, so a run left unchanged keeps the salt as it is.
		String defaultEncryptionSeed = SecretKeyCipherManager.getInstance().getDefaultEncryptionSeed();
		_inputSalt.setText(defaultEncryptionSeed);
		_outputSalt.setText(defaultEncryptionSeed);
		
		_inputDir.setText(getKeystoreLocation());
		_outputDir.setText(getKeystoreLocation());

		int row = 0;
		addRow(" old encryption salt ", _inputSalt, row++);
		addRow(" new encryption salt ", _outputSalt, row++);
		addRow("input directory", _inputDir, row++);
		addRow("output directory", _outputDir, row++);

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = row++;
		constraints.gridwidth = 2;
		add(makeButtons(), constraints);
	}


	/**
	 * Puts the label in column 0 and the field in column 1 of the given row; the focus listener
	 * selects the whole text so typing replaces it.
	 */
	private void addRow(String argLabel, JTextField argComponent, int argRow) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridy = argRow;
		constraints.gridx = 0;
		add(new JLabel(argLabel), constraints);
		argComponent.setPreferredSize(new Dimension(300, 20));
		argComponent.addFocusListener(new SelectAllOnFocusListener(argComponent));
		constraints.gridx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		add(argComponent, constraints);
	}


	/**
	 * The salt setters run before the directory setters, so a short new salt fails before any
	 * directory is checked. Stop-on-error stays off, so failed files show up among the results
	 * instead of ending the run.
	 */
	private void convert() {
		try {
			CipherConverter converter = new CipherConverter();
			Collection<CharSequence> results = converter
				.setInputSalt(_inputSalt.getText())
				.setOutputSalt(_outputSalt.getText())
				.setInputDirectory(_inputDir.getText())
				.setOutputDirectory(_outputDir.getText())
				.convert();
				
			String message;
			if (results.isEmpty()) {
				message = "Nothing to convert in "+converter.getInputDirectory();
			} else {
				// For example, two results give "Conversion is complete\n    Converted a.cip\n
				// Converted b.cip".
				message = results.stream().collect(Collectors.joining("\n    ", "Conversion is complete\n    ", ""));
			}
			
			JOptionPane.showMessageDialog(this, message, "Complete", JOptionPane.INFORMATION_MESSAGE);
		} catch (Throwable ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this,
				getMessage(ex),
				"ERROR: Unable to convert",
				JOptionPane.ERROR_MESSAGE);
		}

	}

	private String getKeystoreLocation() {
		// The property name is built from SecretKeyCipherManager's class name plus
		// ".keyStoreDirectory"; without it, "res/keys" is resolved against the working directory.
		String keyStoreLocation = System.getProperty(SecretKeyCipherManager.class.getName() + ".keyStoreDirectory");
		if (keyStoreLocation == null) {
			keyStoreLocation = "res/keys";
		}
		
		try {
			// If canonicalization fails, the path is returned as it was and the failure is only
			// logged at debug level.
			keyStoreLocation = new File(keyStoreLocation).getCanonicalPath();
		} catch (Exception ex) {
			LOG.debug("An exception occurred when attempting to "
				+ "determine the canonical path for file: "+keyStoreLocation, ex);
		}
		
		return keyStoreLocation;
	}


	private CharSequence getMessage(Throwable ex) {
		// The detailed form is the full stack trace, with tabs turned into spaces; otherwise only
		// the exception's own message is shown.
		if (_detailedMessages) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			sw.append("Unable to complete\n\n");
			ex.printStackTrace(pw);
			StringBuffer sb = sw.getBuffer();
			StringUtils.replaceAll(sb, "\t", " ");
			return sb;			
		} else {
			return ex.getMessage();
		}
	}


	private Component makeButtons() {
		JButton convertButton = new JButton("convert CIP files");
		convertButton.addActionListener((e) -> convert());
		return convertButton;
	}



	private static class SelectAllOnFocusListener extends FocusAdapter {

		private final JTextField _textField;

		/**
		 * Constructor
		 * @param argTextField
		 */
		SelectAllOnFocusListener(JTextField argTextField) {
			_textField = argTextField;
		}

		/**
		 * @see java.awt.event.FocusAdapter#focusGained(java.awt.event.FocusEvent)
		 */
		@Override
		public void focusGained(FocusEvent argE) {
			_textField.selectAll();
		}
	}


}
