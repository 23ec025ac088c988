package hep.wired.jprocman;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/*
 *
 * Simple demo for use in learning JavaProcMan.  Gives gui buttons indicating
 * system output that users may select.
 *
 */

public class JPMNotifySimulator extends JPanel
    implements ActionListener {
    /**
     * Action commands equal the button labels; actionPerformed dispatches on them.
     */
    protected JButton b1, b2, b3;

    public JPMNotifySimulator() {
        b1 = new JButton("ready");
        b1.setActionCommand("ready");

        b2 = new JButton("busy");
        b2.setActionCommand("busy");

        b3 = new JButton("irrelevant");
        b3.setActionCommand("irrelevant");

        add(b1);
        add(b2);
        add(b3);

        b1.addActionListener(this);
        b2.addActionListener(this);
        b3.addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("ready")) {
            // The printed text follows a status notification line, and "ready" and "busy" are the
            // statuses Goal counts.
            System.out.println("JPMNotify setStatus( ready : simulating " +
                               "process ready)");
        }
        if (e.getActionCommand().equals("busy")) {
            System.out.println("JPMNotify setStatus( busy : simulating " +
                               "process busy)");
        }
        if (e.getActionCommand().equals("irrelevant")) {
            // In JavaProcMan, this output is ignored.
            System.out.println("irrelevant output to be ignored by JavaProcMan");
        }
    }

    /**
     * Create the GUI and show it.
     */
    private static void createAndShowGUI() {
        //Create and set up the window.
        JFrame frame = new JFrame("JPMNotify Simulator");
        frame.addWindowListener(new WindowAdapter() {
                // Closing the window ends the whole JVM.
                public void windowClosing(WindowEvent e) {System.exit(0);}
            });

        //Add content pane
        frame.getContentPane().add(new JPMNotifySimulator(), BorderLayout.CENTER);

        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        createAndShowGUI();
    }
}
