/*
 * Builds a three-stage Swing applet that fetches a university timetable as CSV, converts it to
 * iCalendar text and saves it to a file chosen by the user. The fetch and the conversion each run
 * on their own worker thread and hand results over through two volatile string fields: the fetch
 * fills the CSV field, and a later build reads it and fills the iCal field. A download must follow
 * a successful fetch. Without one, the build produces no calendar and an error dialog is shown.
 * The options panel's checkboxes are read only when a build starts.
 */
package net.bralalor.suca;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import javax.security.auth.login.LoginException;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;

public class CalendarApplet extends JApplet {
	// Current UI
	private CalendarApplet instance;

	// Pieces of the GUI
	private Container stages;

	// Pieces of the first component
	private JPanel calendarLoadingPanel;
	private JTextField usernameTextField;
	private JPasswordField passwordTextField;
	private JButton fetchCalendarButton;
	private JProgressBar fetchCalendarProgress;

	// Pieces of the second component
	private JPanel calendarCreationOptions;
	/**
	 * Defaults are set when the field is created: every option starts selected except
	 * mergeHeaders. Changes take effect on the next click of Download, since each build reads
	 * these states afresh.
	 */
	private JCheckBox mergeDuplicateEventsWithSeperateLocations = new JCheckBox(
			"Merge Duplicate Events with Seperate Locations", true);
	private JCheckBox showTerms = new JCheckBox("Show Terms", true);
	private JCheckBox showSemesters = new JCheckBox("Show Semesters", true);
	private JCheckBox showSemesterWeeks = new JCheckBox(
			"Show Semester Weeks", true);
	private JCheckBox mergeHeaders = new JCheckBox("Merge Headers", false);

	// Pieces of the final component
	private JPanel downloadCalendarPanel;
	private JButton donwloadCalendarButton;

	// Basic calendar data
	private volatile String calendarCSVString = null;
	/**
	 * Worker threads write both strings and other threads read them, so volatile makes each write
	 * visible to the next reader without locking.
	 */
	private volatile String calendarICALString = null;

	// Create the GUI in the Event Dispatch Thread
	public void init() {
		// Used as the parent component for the save dialog and the message boxes shown from
		// listeners and worker threads.
		this.instance = this;
		// IcedTea-Web calls init on the event dispatch thread, where invokeAndWait may not be used
		if (SwingUtilities.isEventDispatchThread()) {
			// Building directly here keeps GUI creation complete before init returns, as in the
			// invokeAndWait path below.
			this.createGUI();
			return;
		}
		try {
			// invokeAndWait blocks init until createGUI has finished on the Event Dispatch Thread.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					createGUI();
				}
			});
		} catch (Exception e) {
			// A failure is only logged; the applet keeps running with whatever parts of the GUI
			// were built.
			System.err.println("createGUI didn't successfully complete");
		}
	}

	/**
	 * This function sets up and populates stages, then adds it to the Applet
	 */
	void createGUI() {
		try {
			this.stages = this.getContentPane();

			// PAGE_AXIS stacks the panels top to bottom in the order they are added: loading,
			// options, then download.
			this.stages.setLayout(new BoxLayout(this.stages,
					BoxLayout.PAGE_AXIS));

			// =============================
			// Calendar loading panel
			// =============================

			this.calendarLoadingPanel = new JPanel();

			this.calendarLoadingPanel.setBorder(BorderFactory
					.createTitledBorder("Load University Calendar"));

			// Username
			JPanel usernamePanel = new JPanel();
			usernamePanel.add(new JLabel("Username"));
			this.usernameTextField = new JTextField(10);
			usernamePanel.add(this.usernameTextField);
			this.calendarLoadingPanel.add(usernamePanel);

			// Password
			JPanel passwordPanel = new JPanel();
			passwordPanel.add(new JLabel("Password"));
			this.passwordTextField = new JPasswordField(10);
			passwordPanel.add(this.passwordTextField);
			this.calendarLoadingPanel.add(passwordPanel);

			// Fetch calendar button
			this.fetchCalendarButton = new JButton("Fetch Calendar");
			this.fetchCalendarButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					// Each click starts a separate thread, so the network fetch does not block the
					// Event Dispatch Thread.
					new FetchThread().start();
				}
			});
			this.calendarLoadingPanel.add(this.fetchCalendarButton);

			this.fetchCalendarProgress = new JProgressBar();
			// Starts determinate at 0. The fetch thread makes it indeterminate while it runs, then
			// sets 100 on success or 0 on a login failure.
			this.fetchCalendarProgress.setIndeterminate(false);
			this.fetchCalendarProgress.setValue(0);
			this.calendarLoadingPanel.add(this.fetchCalendarProgress);

			this.stages.add(this.calendarLoadingPanel);

			// =============================
			// Calendar Options panel
			// =============================

			this.calendarCreationOptions = new JPanel();

			this.calendarCreationOptions.setBorder(BorderFactory
					.createTitledBorder("Calendar Options"));

			this.calendarCreationOptions
					.add(this.mergeDuplicateEventsWithSeperateLocations);
			this.calendarCreationOptions.add(this.showTerms);
			this.calendarCreationOptions.add(this.showSemesters);
			this.calendarCreationOptions.add(this.showSemesterWeeks);
			this.calendarCreationOptions.add(this.mergeHeaders);

			this.stages.add(this.calendarCreationOptions);

			// =============================
			// Calendar download panel
			// =============================

			this.downloadCalendarPanel = new JPanel();

			this.downloadCalendarPanel.setBorder(BorderFactory
					.createTitledBorder("Download Calendar (iCal)"));

			this.donwloadCalendarButton = new JButton("Download Calendar");

			this.donwloadCalendarButton
					.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent arg0) {
							// The build starts before the save dialog opens, so it runs while the
							// user picks a file.
							CreationThread creationThread = new CreationThread();
							creationThread.start();

							JFileChooser fc = new JFileChooser();
							int returnVal = fc
									.showSaveDialog(CalendarApplet.this.instance);
							// On cancel there is no join and nothing is written, but the build
							// still finishes in the background and sets the iCal field.
							if (returnVal == JFileChooser.APPROVE_OPTION) {
								File file = fc.getSelectedFile();

								try {
									// Joining ensures the field checked below comes from this
									// click's build, made with the current checkbox states.
									creationThread.join();
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}

								// No calendar stands when nothing was fetched or the build failed
								if (CalendarApplet.this.calendarICALString == null) {
									JOptionPane.showMessageDialog(CalendarApplet.this.instance,
											"No calendar could be built, fetch it and try again",
											"Error", JOptionPane.ERROR_MESSAGE);
									return;
								}

								// try-with-resources closes the writer even if the write fails.
								// FileWriter uses the platform default charset. An IOException is
								// only printed and no message reaches the user.
								try (BufferedWriter out = new BufferedWriter(
										new FileWriter(file))) {
									out.write(CalendarApplet.this.calendarICALString);
									out.flush();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					});

			this.downloadCalendarPanel.add(this.donwloadCalendarButton);

			this.stages.add(this.downloadCalendarPanel);
		} catch (Exception e) {
			// Any exception here leaves a partly built GUI, with only the panels added before the
			// failure.
			e.printStackTrace();
		}
	}

	private class FetchThread extends Thread {
		public FetchThread() {
		}

		public void run() {
			System.out.println("Start of fetch thread");

			// The button stays disabled until the fetch either succeeds or fails to log in, and
			// both paths re-enable it.
			CalendarApplet.this.fetchCalendarButton.setEnabled(false);
			CalendarApplet.this.fetchCalendarProgress.setIndeterminate(true);
			CalendarApplet.this.fetchCalendarProgress.setValue(0);

			String calendarCSVString;

			try {
				// The password's char array is turned into a String for the fetcher. If a
				// LoginException is thrown, the CSV field keeps whatever an earlier fetch stored.
				calendarCSVString = new SotonCalendarFetcher(
						CalendarApplet.this.usernameTextField.getText(),
						String.valueOf(CalendarApplet.this.passwordTextField
								.getPassword())).fetchAndParseTimetable();
				System.out.println("Finished fetch");

				// The CSV is published only after a complete fetch, so a build never reads a
				// partial result.
				CalendarApplet.this.calendarCSVString = calendarCSVString;

				System.out.println("Finished fetch thread");

				CalendarApplet.this.fetchCalendarButton.setEnabled(true);
				CalendarApplet.this.fetchCalendarProgress.setIndeterminate(false);
				CalendarApplet.this.fetchCalendarProgress.setValue(100);
			} catch (LoginException e) {
				CalendarApplet.this.fetchCalendarButton.setEnabled(true);
				CalendarApplet.this.fetchCalendarProgress.setIndeterminate(false);
				CalendarApplet.this.fetchCalendarProgress.setValue(0);

				JOptionPane
						.showMessageDialog(
								CalendarApplet.this.instance,
								"Error logging in, try again, and perhaps also try logging in to SUSSED",
								"Inane error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private class CreationThread extends Thread {
		public CreationThread() {

		}

		public void run() {
			System.out.println("Starting creation thread");
			// A build that fails or has no CSV leaves no calendar, not the one an earlier build made
			CalendarApplet.this.calendarICALString = null;
			if (CalendarApplet.this.calendarCSVString == null) {
				return;
			}
			// The options are copied from the checkboxes at build time, so each build uses their
			// states at the moment Download was clicked.
			SotonCalendarParser calParser = new SotonCalendarParser();
			calParser.setMergeDuplicateEventsWithSeperateLocations(CalendarApplet.this.mergeDuplicateEventsWithSeperateLocations
					.isSelected());
			calParser.setMergeHeaders(CalendarApplet.this.mergeHeaders.isSelected());
			calParser.setShowSemesters(CalendarApplet.this.showSemesters.isSelected());
			calParser.setShowSemesterWeeks(CalendarApplet.this.showSemesterWeeks
					.isSelected());
			calParser.setShowTerms(CalendarApplet.this.showTerms.isSelected());

			// The ical4j CalendarBuilder hands the CSV text to this parser. The Calendar's
			// toString gives the iCalendar text that is later saved.
			CalendarBuilder builder = new CalendarBuilder(calParser);
			try {
				Calendar calendar = builder
						.build(new StringReader(
								CalendarApplet.this.calendarCSVString));

				CalendarApplet.this.calendarICALString = calendar.toString();
			} catch (ParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
