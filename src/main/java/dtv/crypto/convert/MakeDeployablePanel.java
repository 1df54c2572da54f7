/*
 * Swing form that collects the new salt, per-platform reboot choices and an output directory, then
 * passes them to DeployableJarMaker on a button click. Fields sit in a two-column GridBagLayout,
 * one label and control per row, with the button on its own row below. Success shows the jar path
 * in a dialog; any Throwable is printed and shown in an error dialog as either its message or a
 * full stack trace.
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

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class MakeDeployablePanel
    extends JPanel {

    /**
     * Selects the whole field text when focus arrives, so typing replaces the prefilled value
     * instead of appending to it.
     */
    private static class SelectAllOnFocusListener
        extends FocusAdapter {
        private final JTextField _textField;

        SelectAllOnFocusListener(JTextField argTextField) {
            _textField = argTextField;
        }

        @Override
        public void focusGained(FocusEvent argE) {
            _textField.selectAll();
        }
    }

    private static final long serialVersionUID = 1L;

    private final static Logger LOG = LogManager.getLogger();

    private final JTextField _newSalt = new JTextField();
    /**
     * Windows reboot starts checked, while Linux reboot starts unchecked.
     */
    private final JCheckBox _windowsReboot = new JCheckBox(
        "<html><i><font size=2>(if checked, a reboot will be triggered on Windows clients)",
        true);
    private final JCheckBox _linuxReboot = new JCheckBox(
        "<html><i><font size=2>(if checked, a reboot will be triggered on Linux clients)");
    private final JTextField _outputDir = new JTextField();

    /**
     * When true, error dialogs show the full stack trace instead of only the exception message.
     */
    private boolean _detailedMessages = false;

    @SuppressWarnings("synthetic-access")
    MakeDeployablePanel() {
        setLayout(new GridBagLayout());

        // The salt field is prefilled from the cipher manager's default encryption seed, which the
        // user may overwrite.
        String defaultEncryptionSeed = SecretKeyCipherManager.getInstance()
            .getDefaultEncryptionSeed();
        _newSalt.setText(defaultEncryptionSeed);

        _outputDir.setText(getAppLocation());

        // Rows 0 to 3 hold the four fields, so the button lands on row 4, spanning both columns.
        int row = 0;
        addRow(" new encryption salt ", _newSalt, row++);

        addRow("Windows reboot", _windowsReboot, row++);
        addRow("Linux reboot", _linuxReboot, row++);
        addRow("output directory", _outputDir, row++);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = row++;
        constraints.gridwidth = 2;
        add(makeButtons(), constraints);
    }

    /**
     * Places the label in column 0 and the control in column 1, stretched horizontally at a
     * preferred 300x20 size; only text fields get the select-all listener.
     */
    @SuppressWarnings("synthetic-access")
    private void addRow(String argLabel, JComponent argComponent, int argRow) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = argRow;
        constraints.gridx = 0;
        add(new JLabel(argLabel), constraints);
        argComponent.setPreferredSize(new Dimension(300, 20));
        if(argComponent instanceof JTextField) {
            argComponent.addFocusListener(new SelectAllOnFocusListener(
                (JTextField) argComponent));
        }
        constraints.gridx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(argComponent, constraints);
    }

    /**
     * Returns the canonical working directory, or an empty string when it cannot be resolved,
     * logging the failure at debug level.
     */
    private String getAppLocation() {
        String appLocation = "";
        try {
            return new File(".").getCanonicalPath();
        }
        catch (Exception ex) {
            LOG.debug("An exception occurred when attempting to determine "
                + "the canonical path for file: " + appLocation, ex);
        }
        return appLocation;
    }

    /**
     * In detailed mode, returns the stack trace buffer headed by "Unable to complete", with tabs
     * replaced by spaces; otherwise returns the plain message, which may be null.
     */
    private CharSequence getMessage(Throwable ex) {
        if(_detailedMessages) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            sw.append("Unable to complete\n\n");
            ex.printStackTrace(pw);

            StringBuffer sb = sw.getBuffer();
            StringUtils.replaceAll(sb, "\t", " ");
            return sb;
        }

        return ex.getMessage();
    }

    /**
     * A short salt makes setNewSalt throw before any file is written, and the catch shows that
     * message, "weak salt".
     */
    private void make() {
        try {

            DeployableJarMaker maker = new DeployableJarMaker();
            File fatJar = maker
                .setNewSalt(_newSalt.getText())
                .setLinuxReboot(_linuxReboot.getModel().isSelected())
                .setWindowsReboot(_windowsReboot.getModel().isSelected())
                .setOutputDirectory(_outputDir.getText()).make();

            if(fatJar != null) {
                JOptionPane.showMessageDialog(this, "Exported as " + fatJar,
                    "Complete", JOptionPane.INFORMATION_MESSAGE);
            }
            else {
                JOptionPane.showMessageDialog(this, "Export failed", "Failed",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
        catch (Throwable ex) {
            // The trace goes to standard error whatever the message mode, while the dialog content
            // depends on _detailedMessages.
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, getMessage(ex),
                "ERROR: Unable to export", JOptionPane.ERROR_MESSAGE);
        }
    }

    private Component makeButtons() {
        JButton makeButton = new JButton("generate deployable JAR");
        // Each click runs make on the Swing event dispatch thread.
        makeButton.addActionListener(e -> make());
        return makeButton;
    }
}
