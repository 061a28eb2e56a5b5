/*
 * Shows a log fetched through JsonRequest in a Swing panel, with line filters, a case-insensitive
 * search with previous/next navigation, and saving to a file. Text arrives in chunks: updateLog
 * runs a loop on one background thread that requests "GetLog" from logPosition and hands each
 * LogJson to processLog on the event thread. processLog appends the chunk to logContent, or starts
 * it over on a new file or a rotation marker. updateLogDisplay then appends only the text past
 * logPosition to the text area, passes it through the selected filter, and extends the search
 * hits. Filters and search work on the text area's contents, while the size label and the saved
 * file use the full unfiltered logContent.
 */
package com.pelvavel;

import com.pelvavel.components.LogFileFilter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.apache.commons.io.FileUtils;

public class JLogViewer extends javax.swing.JPanel implements LicserverGUITab {

    /**
     * Lower-cased query from the last generateSearchResults run; nextPrevButtonClicked compares it
     * with the field to detect that the query has changed since the hits were computed.
     */
    private String searchString = "";
    /**
     * Full unfiltered text received so far. It is read and replaced only under
     * synchronizeLogContent, and its length becomes the offset sent with the next fetch.
     */
    private StringBuilder logContent = new StringBuilder();
    /**
     * Name preselected in the save dialog; after a successful save it becomes that file's name,
     * without its directory.
     */
    private String lastSavedFilename = ApplicationResourcesBundle.getText("dialog.log.default.filename");
    /**
     * Groups the three filter radio buttons so that selecting one deselects the others.
     */
    private ButtonGroup radioButtonGroup = new ButtonGroup();
    public static String LOGFILE_ROTATED_MSG = "Log file was rotated and saved to";
    /**
     * Matches the rotation notice preceded by a bracketed 19-character prefix and one whitespace
     * character. Since "." does not match a line break, the bracketed part must sit on one line
     * for processLog to find it.
     */
    private static Pattern logFileRotationPattern = Pattern.compile("("+"\\[.{19}]\\s"+LOGFILE_ROTATED_MSG+")");


    /**
     * The arrow labels replace the texts set in initComponents, so they must come after it.
     * listIndex starts at 0 here, but generateSearchResults sets it to -1 whenever the query is
     * empty or the search restarts.
     */
    public JLogViewer() {
        initComponents();
        this.prevButton.setText(ApplicationResourcesBundle.getText("button.arrow.previous"));
        this.nextButton.setText(ApplicationResourcesBundle.getText("button.arrow.next"));
        this.listIndex = 0;
        this.radioButtonGroup.add(errorFilter);
        this.radioButtonGroup.add(noFilters);
        this.radioButtonGroup.add(warningFilter);
    }

    /**
     * Returns the text as shown. With the warning or error filter selected, only the matching
     * lines come back; the full text stays in logContent.
     */
    public String getLogContent() {
        return logDisplay.getText();
    }

    /**
     * Replaces the whole view with one payload without using the background fetch. processLog may
     * reset again if newLogFile is set, which is its default. On a null payload or null text
     * nothing is displayed and the view stays cleared.
     */
    public void setLog(LogJson log) {
        reset();
        boolean processingSuccess = processLog(log);


        if (processingSuccess) {
            updateLogDisplay();
        }


    }

    /**
     * Both flags default to true, so a payload that omits them counts as a complete new file:
     * processLog discards earlier content and the fetch loop stops after this chunk.
     */
    public static class LogJson {

        Boolean newLogFile = true;
        Boolean isEndOfFile = true;
        public String log;
    }

    /**
     * Clears the text, the display offset and the text area, and re-enables the controls that
     * printLogFileNotSet disables. Because logPosition returns to 0, the next updateLogDisplay
     * shows all of logContent and the next fetch asks from offset 0. It touches Swing components,
     * so it has to run on the event thread.
     */
    private void reset() {

        synchronized (synchronizeLogContent) {
            logContent = new StringBuilder();
        }

        logPosition.set(0);

        logDisplay.setText("");
        logDisplay.setForeground(Color.BLACK);

        this.setAvailability(true);
        updateLogSize();
    }

    private void updateLog(boolean reload) {

        if (reload) {
            reset();
        }

        // Calls made while a fetch task runs are dropped. The flag is set inside the task, so
        // calls made before the task starts still queue, and the single-thread executor runs those
        // tasks one after another.
        if (isDownloadInProgress.get()) {
            return;
        }

        executorService.submit(() -> {


            // The placeholder is set only when nothing is shown yet, so an incremental update
            // never covers text already displayed.
            SwingUtilities.invokeLater(() -> {
                if (logDisplay.getText().isEmpty()) {
                    logDisplay.setText("Downloading...");
                }
            });

            isDownloadInProgress.set(true);
            // The loop runs until processLog sees isEndOfFile or a null reply and sets this flag.
            reachedEndOfFile.set(false);

            while (!reachedEndOfFile.get()) {
                // The offset is logPosition, which updateLogDisplay moves to logContent's length
                // after each chunk. For example, after a first chunk of 500 characters the next
                // request asks from=500.
                LogJson log = JsonRequest.get(LogJson.class, "GetLog&from=" + logPosition.get());

                try {
                    // invokeAndWait blocks the worker until the chunk is stored and shown. That
                    // way logPosition has already advanced before the next request is built, and
                    // Swing state is changed only on the event thread.
                    SwingUtilities.invokeAndWait(() -> {
                        boolean processingSuccess = processLog(log);


                        if (processingSuccess) {
                            updateLogSize();
                            updateLogDisplay();
                        }
                    });
                } catch (InterruptedException | InvocationTargetException e) {
                    // Rethrowing ends this task, and with it the fetch loop.
                    throw new RuntimeException(e);
                }

            }

            isDownloadInProgress.set(false);

        });
    }

    /**
     * Shows the button text followed by the current size in parentheses; it is called after each
     * reset and each fetched chunk.
     */
    private void updateLogSize() {
        downloadButton.setText(ApplicationResourcesBundle.getText("button.download") + " (" + getLogSize() + ")");
    }

    /**
     * Counts the characters of logContent and formats that count as bytes with commons-io, which
     * rounds down to whole units: 2048 gives "2 KB" and 1500 gives "1 KB".
     */
    private String getLogSize() {
        int logFileSize;
        synchronized (synchronizeLogContent) {
            logFileSize = logContent.length();
        }
        return FileUtils.byteCountToDisplaySize(logFileSize);

    }

    private void updateLogDisplay() {

        String logContentString;

        synchronized (synchronizeLogContent) {
            // getAndSet under the lock takes only the text added since the last call and moves the
            // mark to the end in one step. For example, with length 100 and mark 60, 40 characters
            // are appended and the mark becomes 100.
            logContentString = logContent.substring(logPosition.getAndSet(logContent.length()));
        }

        // The no-file notice is recognised only when a new chunk equals the message text exactly.
        // The view then turns red and the controls are disabled instead of text being appended.
        if (logContentString.equals(ApplicationResourcesBundle.getText("tab.logViewer.msg.noFile"))) {
            printLogFileNotSet();
            return;
        }

        // Each chunk is filtered on its own, so a line split across two chunks is tested as two
        // separate pieces.
        if (this.noFilters.isSelected()) {
            appendText(logContentString);
        } else if (this.warningFilter.isSelected()) {
            appendText(getLinesContains(logContentString, ApplicationResourcesBundle.getText("tab.logViewer.msg.warning")));
        } else if (this.errorFilter.isSelected()) {
            appendText(getLinesContains(logContentString, ApplicationResourcesBundle.getText("tab.logViewer.msg.fail")));
        }
        // With false, the search continues after the last hit and adds matches found in the
        // appended text without dropping earlier ones.
        generateSearchResults(false);
    }

    /**
     * Returns false only for a missing reply or missing text, which also ends the fetch loop.
     */
    private boolean processLog(LogJson log) {
        if (log == null || log.log == null) {
            reachedEndOfFile.set(true);
            return false;
        }

        if (log.newLogFile) {
            // A new file discards everything, including text that earlier chunks already
            // displayed.
            reset();
        }

        Matcher matcher = logFileRotationPattern.matcher(log.log);
        int startPosition = -1;
        // Every match is scanned so that startPosition ends at the last one; earlier rotations in
        // the same chunk are superseded.
        while (matcher.find()) {
            // keep the start of the last rotation marker
            startPosition = matcher.start();
        }

        // Example: in "A\n[xxxxxxxxxxxxxxxxxxx] Log file was rotated and saved to f\nB" the marker
        // starts at 2. After the reset, logContent holds only the marker line and "B"; the "A"
        // line and all earlier content are dropped.
        if (startPosition >= 0) {
            reset();
            String contentAfterRotate = log.log.substring(startPosition);
            synchronized (synchronizeLogContent) {
                logContent.append(contentAfterRotate);
            }
        } else {

            synchronized (synchronizeLogContent) {
                logContent.append(log.log);
            }
        }

        // Only this flag or a null reply stops the loop; false keeps the worker requesting further
        // chunks.
        if (log.isEndOfFile) {
            reachedEndOfFile.set(true);
        }

        return true;
    }

    /**
     * Shows the notice in red and disables search, filters and download. The reload button stays
     * enabled, and reset restores black text and enabled controls.
     */
    private void printLogFileNotSet() {
        logDisplay.setText(ApplicationResourcesBundle.getText("tab.logViewer.msg.noFile"));
        logDisplay.setForeground(Color.RED);
        this.setAvailability(false);
    }

    @Override
    public void refresh() {
        // Full reload: clears what is shown and fetches from offset 0.
        updateLog(true);
    }

    @Override
    public void update(Observable argObservable, Object arg) {
        // Only notifications from UpdateScheduler are handled. They fetch the text past
        // logPosition without clearing the view.
        if (argObservable instanceof UpdateScheduler) {
            updateLog(false);
        }

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code//GEN-BEGIN:initComponents">
    private void initComponents() {

        downloadFileChooser = new javax.swing.JFileChooser();
        logScrollPane = new javax.swing.JScrollPane();
        logDisplay = new javax.swing.JTextArea();
        descriptionLabel = new javax.swing.JLabel();
        searchPanel = new javax.swing.JPanel();
        searchField = new javax.swing.JTextField();
        prevButton = new javax.swing.JButton();
        nextButton = new javax.swing.JButton();
        filterPanel = new javax.swing.JPanel();
        noFilters = new javax.swing.JRadioButton();
        warningFilter = new javax.swing.JRadioButton();
        errorFilter = new javax.swing.JRadioButton();
        downloadButton = new javax.swing.JButton();
        reloadButton = new javax.swing.JButton();

        setPreferredSize(new java.awt.Dimension(1000, 714));

        logScrollPane.setName("logDisplay"); // NOI18N

        // Read-only, so the text area changes only through setText and append in this class.
        logDisplay.setEditable(false);
        logDisplay.setDisabledTextColor(new java.awt.Color(255, 51, 0));
        logScrollPane.setViewportView(logDisplay);

        descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.logViewer.msg.desc"));

        searchPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.logViewer.label.search"))); // NOI18N

        // Pressed handles Enter and resets the index; released rebuilds results and toggles the
        // next button.
        searchField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                searchFieldKeyPressed(evt);
            }

            public void keyReleased(java.awt.event.KeyEvent evt) {
                searchFieldKeyReleased(evt);
            }
        });

        prevButton.setText(ApplicationResourcesBundle.getText("button.previous"));
        prevButton.setToolTipText(ApplicationResourcesBundle.getText("PREVIOUS"));
        prevButton.setBorderPainted(false);
        prevButton.setEnabled(false);
        prevButton.setPreferredSize(new java.awt.Dimension(88, 23));
        // Only mouse clicks reach this handler, so doClick or keyboard activation does not move
        // back. The handler checks listIndex itself rather than depending on the button's enabled
        // state.
        prevButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                prevButtonMouseClicked(evt);
            }
        });

        nextButton.setText(ApplicationResourcesBundle.getText("button.next"));
        nextButton.setToolTipText(ApplicationResourcesBundle.getText("NEXT"));
        nextButton.setEnabled(false);
        nextButton.setPreferredSize(new java.awt.Dimension(88, 23));
        // An action listener, so Enter in the search field can trigger it through doClick.
        nextButton.addActionListener(this::nextButtonActionPerformed);

        GroupLayout searchPanelLayout = new GroupLayout(searchPanel);
        searchPanel.setLayout(searchPanelLayout);
        searchPanelLayout.setHorizontalGroup(
                searchPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(searchPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(searchField, GroupLayout.PREFERRED_SIZE, 173, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(prevButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(nextButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(24, Short.MAX_VALUE))
        );
        searchPanelLayout.setVerticalGroup(
                searchPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(searchPanelLayout.createSequentialGroup()
                                .addGroup(searchPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(searchField, GroupLayout.PREFERRED_SIZE, 25,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addComponent(prevButton, GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(nextButton, GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        prevButton.getAccessibleContext().setAccessibleName("jFindPrev"); // NOI18N
        prevButton.getAccessibleContext().setAccessibleParent(prevButton);
        nextButton.getAccessibleContext().setAccessibleName("Next "); // NOI18N

        filterPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.logViewer.label.filterPanel"))); // NOI18N
        filterPanel.setName("jFilter"); // NOI18N

        // "All" is the default, so updateLogDisplay appends unfiltered text until another filter
        // is chosen.
        noFilters.setSelected(true);
        noFilters.setText(ApplicationResourcesBundle.getText("tab.logViewer.label.filterPanel.all"));
        noFilters.addActionListener(this::noFiltersActionPerformed);

        warningFilter.setText(ApplicationResourcesBundle.getText("tab.logViewer.label.filterPanel.warnings"));
        warningFilter.addActionListener(this::warningFilterActionPerformed);

        errorFilter.setText(ApplicationResourcesBundle.getText("tab.logViewer.label.filterPanel.errors"));
        errorFilter.addActionListener(this::errorFilterActionPerformed);

        GroupLayout filterPanelLayout = new GroupLayout(filterPanel);
        filterPanel.setLayout(filterPanelLayout);
        filterPanelLayout.setHorizontalGroup(
                filterPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(filterPanelLayout.createSequentialGroup()
                                .addComponent(noFilters)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(warningFilter)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(errorFilter)
                                .addContainerGap(324, Short.MAX_VALUE))
        );
        filterPanelLayout.setVerticalGroup(
                filterPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(filterPanelLayout.createSequentialGroup()
                                .addGroup(filterPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(noFilters)
                                        .addComponent(warningFilter)
                                        .addComponent(errorFilter))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        downloadButton.setText(ApplicationResourcesBundle.getText("button.download"));
        downloadButton.addActionListener(this::downloadButtonActionPerformed);

        reloadButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        // Like the previous button, this reacts to mouse clicks only.
        reloadButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                reloadButtonMouseClicked(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                        .addComponent(logScrollPane, GroupLayout.Alignment.LEADING,
                                                GroupLayout.DEFAULT_SIZE, 914, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(descriptionLabel)
                                                        .addComponent(searchPanel, GroupLayout.PREFERRED_SIZE,
                                                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,
                                                                        290, Short.MAX_VALUE)
                                                                .addComponent(downloadButton, GroupLayout.DEFAULT_SIZE,
                                                                        GroupLayout.DEFAULT_SIZE, 200)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(reloadButton, GroupLayout.PREFERRED_SIZE,
                                                                        120, GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGap(6, 6, 6)
                                                                .addComponent(filterPanel, GroupLayout.DEFAULT_SIZE,
                                                                        GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(descriptionLabel, GroupLayout.PREFERRED_SIZE, 25,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addComponent(reloadButton)
                                        .addComponent(downloadButton))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                        .addComponent(filterPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                        .addComponent(searchPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(logScrollPane, GroupLayout.DEFAULT_SIZE, 589, Short.MAX_VALUE)
                                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * With a non-empty query, prev is enabled above index 0 and next below the last hit. For
     * example, with 3 hits and listIndex -1, prev is off and next is on; at listIndex 2, next
     * turns off. With an empty query the button states are left as they are.
     */
    private void activateSearchButtons() {
        if (!searchString.isEmpty()) {
            prevButton.setEnabled(listIndex > 0);
            nextButton.setEnabled(listIndex < searchResults.size() - 1);
        }
    }

    /**
     * Each filter handler rebuilds the whole text area from the full logContent, replacing what
     * was appended chunk by chunk. The search then restarts because the offsets of earlier hits no
     * longer match the new text.
     */
    private void warningFilterActionPerformed(ActionEvent evt) {
        String logContentString;

        synchronized (synchronizeLogContent) {
            logContentString = logContent.toString();
        }

        logDisplay.setText(getLinesContains(logContentString, ApplicationResourcesBundle.getText("tab.logViewer.msg.warning")));
        generateSearchResults(true);
    }

    /**
     * Shows the full text unfiltered; the search is restarted for the same reason as above.
     */
    private void noFiltersActionPerformed(ActionEvent evt) {
        String logContentString;

        synchronized (synchronizeLogContent) {
            logContentString = logContent.toString();
        }

        logDisplay.setText(logContentString);
        generateSearchResults(true);
    }

    /**
     * Same rebuild as the warning filter, keeping lines that contain any of the failure phrases.
     */
    private void errorFilterActionPerformed(ActionEvent evt) {
        String logContentString;

        synchronized (synchronizeLogContent) {
            logContentString = logContent.toString();
        }

        logDisplay.setText(getLinesContains(logContentString, ApplicationResourcesBundle.getText("tab.logViewer.msg.fail")));
        generateSearchResults(true);
    }

    private void reloadButtonMouseClicked(MouseEvent evt) {
        refresh();
    }

    /**
     * Records the start offset of every case-insensitive occurrence of the query in the text area.
     * With restart it rebuilds the list from offset 0; otherwise it continues after the last
     * recorded hit, which suits text that was only appended.
     */
    private void generateSearchResults(Boolean restart) {
        int searchFrom = 0;
        searchString = searchField.getText().toLowerCase();

        // Empty query: the selection and index are cleared, but the old hits stay in
        // searchResults.
        if (searchString.isEmpty()) {
            logDisplay.select(0, 0);
            listIndex = -1;
        } else {
            if (restart) {
                searchResults.clear();
                logDisplay.select(0, 0);
            } else {
                if (searchResults.size() > 0) {
                    // Starts one character after the last hit, so that hit is not added twice and
                    // an overlapping one just after it is still found.
                    searchFrom = searchResults.get(searchResults.size() - 1) + 1;
                }
            }

            String log;
            try {
                log = logDisplay.getDocument().getText(0, logDisplay.getDocument().getLength()).toLowerCase();
            } catch (BadLocationException ex) {
                throw new RuntimeException(ex);
            }

            // Advancing by one records overlapping matches: searching "aa" in "aaa" gives hits 0
            // and 1.
            while ((searchFrom = log.indexOf(searchField.getText().toLowerCase(), searchFrom)) != -1) {
                searchResults.add(searchFrom++);
            }

        }
        // After a restart nothing is selected, so the next click on next lands on index 0.
        if (restart) {
            listIndex = -1;
        }
        activateSearchButtons();

    }

    private void prevButtonMouseClicked(MouseEvent evt) {

        // At index 0 or below it only refreshes the button states.
        if (listIndex > 0) {
            nextPrevButtonClicked(--listIndex);
        } else {
            activateSearchButtons();
        }

    }

    private void searchFieldKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            // Enter acts as the next button, and does nothing while that button is disabled.
            nextButton.doClick();
        } else {
            // After typing, a next click would move to index 1, but nextPrevButtonClicked sees the
            // changed query, rebuilds the hits and selects index 0.
            listIndex = 0;
        }
    }

    private void nextButtonActionPerformed(ActionEvent evt) {
        nextPrevButtonClicked(++listIndex);
    }

    private void searchFieldKeyReleased(KeyEvent evt) {
        // An empty field or a backspace rebuilds the hits at once because the old ones may no
        // longer apply. This also sets listIndex to -1, so the next click selects the first hit.
        if ((searchField.getText().length() == 0) || (evt.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
            prevButton.setEnabled(false);
            generateSearchResults(true);
        }

        if (evt.getKeyCode() != KeyEvent.VK_ENTER) {
            // Next is usable whenever the field holds text, even before any hits are computed.
            nextButton.setEnabled(searchField.getText().length() > 0);
        }
    }

    private void downloadButtonActionPerformed(ActionEvent evt) {

        // Only the log filter is offered, and the last saved name is preselected.
        downloadFileChooser.setAcceptAllFileFilterUsed(false);
        downloadFileChooser.resetChoosableFileFilters();
        downloadFileChooser.addChoosableFileFilter(new LogFileFilter());
        downloadFileChooser.setSelectedFile(new File(lastSavedFilename));

        // A temporary frame carries the icon for the dialog and is disposed of once the dialog
        // closes.
        JFrame saveFileFrame = new JFrame();
        saveFileFrame.setIconImage(ImageLoader.load(this.getClass(), "xficon.png"));

        int option = downloadFileChooser.showSaveDialog(saveFileFrame);
        saveFileFrame.dispose();
        if (option == JFileChooser.APPROVE_OPTION) {
            BufferedWriter out = null;
            try {
                File logFile = downloadFileChooser.getSelectedFile();
                // FileWriter uses the platform default encoding; the full unfiltered logContent is
                // written, whatever filter is selected.
                out = new BufferedWriter(new FileWriter(logFile));
                String logContentString;
                synchronized (synchronizeLogContent) {
                    logContentString = logContent.toString();
                }
                out.write(logContentString);
                // Only the name is kept, and it is offered again next time.
                lastSavedFilename = logFile.getName();
            } catch (IOException ex) {
                showSaveError();
            } finally {
                // Closing happens in finally so the file is released after a failed write; a
                // failed close is reported as well.
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    showSaveError();
                }
            }
        }
    }

    private void showSaveError() {
        // The message includes the path the user picked, taken back from the chooser.
        JOptionPane.showMessageDialog(this, ApplicationResourcesBundle.getText("dialog.file.error.save") + " "
                + downloadFileChooser.getSelectedFile().getPath(), ApplicationResourcesBundle.getText("dialog.file.error.title"),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Selects the hit at index after making sure the hits belong to the current query. If the
     * field text differs from searchString, the hits are rebuilt and the first one is used
     * whatever index was passed.
     */
    private void nextPrevButtonClicked(int index) {
        if (!searchString.equals(searchField.getText().toLowerCase())) {
            generateSearchResults(true);
            index = listIndex = 0;
        }

        if (searchResults.size() > 0) {
            // Focus moves to the text area so that the selected match is shown highlighted.
            logDisplay.requestFocus();
            // The length comes from the lower-cased query, and the selection covers [start, start
            // + length).
            logDisplay.select(searchResults.get(index), searchResults.get(index) + searchString.length());
        }
        activateSearchButtons();
    }

    /**
     * Toggles search, filters and download together; the reload button and the text area are not
     * included.
     */
    private void setAvailability(Boolean available) {
        searchField.setEnabled(available);
        nextButton.setEnabled(available);
        prevButton.setEnabled(available);
        noFilters.setEnabled(available);
        warningFilter.setEnabled(available);
        errorFilter.setEnabled(available);
        downloadButton.setEnabled(available);
    }

    private void appendText(String str) {

        logDisplay.append(str);
    }

    /**
     * Keeps each line containing any of the ";"-separated phrases. For example, content "a X\nb\nc
     * Y" with phrase "X;Y" gives "a X\nc Y\n".
     */
    private String getLinesContains(String content, String phrase) {

        StringBuilder ret = new StringBuilder();

        String[] phrases = phrase.split(";");


        // StringTokenizer skips empty tokens, so blank lines are dropped, and every kept line gets
        // a "\n", including a last line that had none.
        StringTokenizer lineTokenizer = new StringTokenizer(content, "\n");
        while (lineTokenizer.hasMoreTokens()) {
            String line = lineTokenizer.nextToken();

            for (String s : phrases) {
                if (line.contains(s)) {
                    ret.append(line).append("\n");
                    break;
                }
            }
        }
        return ret.toString();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel descriptionLabel;
    private javax.swing.JButton downloadButton;
    private javax.swing.JFileChooser downloadFileChooser;
    private javax.swing.JRadioButton errorFilter;
    private javax.swing.JPanel filterPanel;
    private javax.swing.JTextArea logDisplay;
    private javax.swing.JScrollPane logScrollPane;
    private javax.swing.JButton nextButton;
    private javax.swing.JRadioButton noFilters;
    private javax.swing.JButton prevButton;
    private javax.swing.JButton reloadButton;
    private javax.swing.JTextField searchField;
    private javax.swing.JPanel searchPanel;
    private javax.swing.JRadioButton warningFilter;
    // End of variables declaration//GEN-END:variables

    private int listIndex;
    /**
     * Ascending start offsets of hits in the text area. listIndex, declared above, indexes this
     * list, and -1 means no hit is selected.
     */
    private List<Integer> searchResults = new ArrayList<>();
    /**
     * Lock held around each read or replacement of logContent, including the one that updates
     * logPosition together with it.
     */
    private final Object synchronizeLogContent = new Object();
    /**
     * True while a fetch task is looping; updateLog returns early while it is set.
     */
    private AtomicBoolean isDownloadInProgress = new AtomicBoolean(false);
    /**
     * Ends the fetch loop; it is set by processLog on end of file or on a null reply.
     */
    private AtomicBoolean reachedEndOfFile = new AtomicBoolean(false);
    /**
     * Offset in logContent up to which text has been pushed to the text area, and also the from=
     * offset of the next request.
     */
    private AtomicInteger logPosition = new AtomicInteger(0);
    /**
     * Its single thread runs fetch tasks one at a time in submission order.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

}
