package com.pelvavel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Uses the program's windows as a person would: clicks, and answers its dialogs.
 */
class Ui {

	/**
	 * Depth first, in component order; the root itself is never included.
	 */
	static <T extends Component> List<T> findAll(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : root.getComponents()) {
			if (type.isInstance(component))
				found.add(type.cast(component));
			if (component instanceof Container)
				found.addAll(findAll((Container) component, type));
		}
		return found;
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		return findAll(root, type).stream().filter(test).findFirst()
				.orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " found"));
	}

	static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	static List<String> labels(Container root) {
		List<String> texts = new ArrayList<>();
		findAll(root, JLabel.class).forEach(label -> texts.add(label.getText()));
		return texts;
	}

	/** Presses and releases the mouse on the component, later on the Swing thread. */
	static void click(Component component) {
		SwingUtilities.invokeLater(() -> {
			// A button acts on the release only after a press, so this order matters; events go
			// straight to the component, at (1,1) with no modifiers.
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(), 0, 1, 1, 1, false,
						MouseEvent.BUTTON1));
		});
	}

	/** Watches a property of the component: true once it changes off the Swing thread. */
	static AtomicBoolean changedOffSwing(Component component, String property) {
		AtomicBoolean offSwing = new AtomicBoolean();
		// Only changes made after this call are seen.
		component.addPropertyChangeListener(property, e -> {
			if (!SwingUtilities.isEventDispatchThread())
				offSwing.set(true);
		});
		return offSwing;
	}

	static void waitFor(BooleanSupplier condition) {
		// Polls every 100 ms for up to 15 seconds; an interrupt or a failing task becomes an
		// AssertionError.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			try {
				// The empty task runs only after Swing events queued before it, such as a pending
				// click or answer, so the condition sees their effect; never call this from the
				// Swing thread.
				SwingUtilities.invokeAndWait(() -> { });
				if (condition.getAsBoolean())
					return;
				Thread.sleep(100);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** Waits for a dialog and gives it back, with its text. */
	static JDialog dialog() {
		JDialog[] found = new JDialog[1];
		waitFor(() -> {
			// Keeps the last showing dialog in window order, not the first.
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					found[0] = (JDialog) window;
			return found[0] != null;
		});
		return found[0];
	}

	static String dialogText(JDialog dialog) {
		return String.join(" ", labels(dialog.getContentPane()));
	}

	/** Answers the option dialog that shows, such as YES_OPTION or OK_OPTION; returns its text. */
	static String answer(int option) {
		JDialog dialog = dialog();
		String text = dialogText(dialog);
		JOptionPane pane = find(dialog.getContentPane(), JOptionPane.class, p -> true);
		// Setting the value makes the pane's dialog close itself.
		SwingUtilities.invokeLater(() -> pane.setValue(option));
		waitFor(() -> !dialog.isShowing());
		return text;
	}

	/** Types the password into the login dialog and presses OK. */
	static void password(String password) {
		JDialog dialog = dialog();
		find(dialog.getContentPane(), JPasswordField.class, p -> true).setText(password);
		JOptionPane pane = find(dialog.getContentPane(), JOptionPane.class, p -> true);
		SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
		waitFor(() -> !dialog.isShowing());
	}

	/** Chooses the file in the file dialog that shows, which offers one file type; the dialog's frame goes with it. */
	static void choose(File file) {
		JDialog dialog = dialog();
		JFileChooser chooser = find(dialog.getContentPane(), JFileChooser.class, c -> true);
		assertEquals(1, chooser.getChoosableFileFilters().length, "file types offered");
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// Approving closes the chooser, so waiting until its owner is no longer displayable means
		// the frame was disposed as well.
		waitFor(() -> !dialog.getOwner().isDisplayable());
	}

	static void assertNoDialog() throws InterruptedException {
		// Gives a late dialog half a second to show; one that shows after that is not caught.
		Thread.sleep(500);
		for (Window window : Window.getWindows())
			assertTrue(!(window instanceof JDialog) || !window.isShowing(), "a dialog shows");
	}
}
