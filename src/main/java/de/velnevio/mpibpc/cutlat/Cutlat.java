package de.velnevio.mpibpc.cutlat;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The main window: takes a PDB file, a dat file and an output root name, runs a
 * <code>CutlatTask</code> on them and shows its progress and notifications.
 */
@SuppressWarnings("serial")
public class Cutlat extends JPanel implements PropertyChangeListener {
    JTextField pdbField = new JTextField(30), datField = new JTextField(30), rootField = new JTextField(30);
    JButton startButton = new JButton("Start");
    JProgressBar progressBar = new JProgressBar(0, 100);

    /**
     * Lays out the fields, their Browse buttons, the Start button and the
     * progress bar.
     */
    Cutlat() {
	super(new GridBagLayout());
	addRow("PDB file", pdbField, browseButton(pdbField));
	addRow("Dat file", datField, browseButton(datField));
	addRow("Output root", rootField, new JLabel());
	addRow("Progress", progressBar, startButton);
	startButton.addActionListener(e -> {
	    CutlatTask task = new CutlatTask(new File(pdbField.getText()), new File(datField.getText()),
		    rootField.getText());
	    task.addPropertyChangeListener(this);
	    task.execute();
	});
    }

    /**
     * Adds a row of a label, a component that takes the spare width and a
     * button.
     */
    private void addRow(String label, JComponent component, JComponent button) {
	GridBagConstraints c = new GridBagConstraints();
	c.insets = new Insets(4, 4, 4, 4);
	c.fill = GridBagConstraints.HORIZONTAL;
	add(new JLabel(label), c);
	c.weightx = 1.0;
	add(component, c);
	c.weightx = 0.0;
	c.gridwidth = GridBagConstraints.REMAINDER;
	add(button, c);
    }

    /**
     * Creates a Browse button that puts the path chosen in a file chooser into
     * <code>field</code>.
     */
    private JButton browseButton(JTextField field) {
	JButton button = new JButton("Browse...");
	button.addActionListener(e -> {
	    JFileChooser chooser = new JFileChooser();
	    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		field.setText(chooser.getSelectedFile().getPath());
	});
	return button;
    }

    /**
     * Shows the task's progress in the progress bar and its notifications in
     * a message dialog.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
	if ("progress".equals(evt.getPropertyName()))
	    progressBar.setValue((Integer) evt.getNewValue());
	else if ("notification".equals(evt.getPropertyName()))
	    JOptionPane.showMessageDialog(this, evt.getNewValue());
    }

    /**
     * Opens the window on the event-dispatch thread.
     */
    public static void main(String[] args) {
	SwingUtilities.invokeLater(() -> {
	    JFrame frame = new JFrame("cutlat");
	    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    frame.add(new Cutlat());
	    frame.pack();
	    frame.setVisible(true);
	});
    }
}
