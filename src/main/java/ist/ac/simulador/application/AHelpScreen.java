/*
 * Shows HTML help pages in a read-only editor pane inside a scrolling window. The bookmark
 * constructor looks up a classpath resource, builds the components and loads that page. A listener
 * on the pane then follows clicked links: links that target a frame go to the HTML document, and
 * other URLs go through loadPage on the Swing event queue. Closing the window hides and disposes
 * it.
 */
package ist.ac.simulador.application;

import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

//A simple help browser, with support for the FRAME tag.
public class AHelpScreen extends JFrame {

  private JEditorPane jEditorPane;
  private JScrollPane jScrollPane1;

  public AHelpScreen() {
    initComponents();
  }

  /**
   * The bookmark is a resource path resolved through the class loader, so it is relative to the
   * classpath root, not to the file system.
   */
  public AHelpScreen(String bookmark) {
    URL page = AHelpScreen.class.getClassLoader().getResource(bookmark);
    // On a missing resource the error dialog is shown and the constructor returns before
    // initComponents, so the frame gets no editor pane and no listener.
    if (page == null) {
      JOptionPane.showMessageDialog(null, "Help file for "+ bookmark + " could not be found", "Error", JOptionPane.INFORMATION_MESSAGE);
      return;
    };
    initComponents();
    try {
      this.setTitle("Help file for "+ bookmark);
      // The listener is attached before setPage so that links in the first page are followed too.
      jEditorPane.addHyperlinkListener( new HyperactiveAdapter() );
      jEditorPane.setPage(page);
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(null, "Help file for "+ bookmark + " could not be shown", "Error", JOptionPane.INFORMATION_MESSAGE);
    };
  }

  class HyperactiveAdapter implements HyperlinkListener {

    /**
     * Only ACTIVATED events, which are clicks, do anything; ENTERED and EXITED events are ignored.
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        JEditorPane pane = (JEditorPane) e.getSource();
        // A link that targets a frame is handed to the HTMLDocument, which replaces only that
        // frame's content instead of the whole pane.
        if (e instanceof HTMLFrameHyperlinkEvent) {
          HTMLFrameHyperlinkEvent  evt = (HTMLFrameHyperlinkEvent)e;
          HTMLDocument doc = (HTMLDocument)pane.getDocument();
          doc.processHTMLFrameHyperlinkEvent(evt);
        } else {
          loadPage(e.getURL().toString()); //Load the new page.
        }
      };
    } //--hyperlinkUpdate
  }

  /**
   * The new page is set later on the event dispatch thread, not inside the listener callback; load
   * errors are reported in a dialog.
   */
  private void loadPage(final String url) {
      javax.swing.SwingUtilities.invokeLater(new Runnable() {
        public void run() {
         try { jEditorPane.setPage(url); } 
         catch (Exception e) {
           JOptionPane.showMessageDialog(null, "Error loading page! "+e.toString(), "Error", JOptionPane.INFORMATION_MESSAGE);
         }; 
        }
      });
  }; //--- loadPage
   /** This method is called from within the constructor to
         * initialize the form.
         */
        private void initComponents() {
                jScrollPane1 = new javax.swing.JScrollPane();
                jEditorPane = new javax.swing.JEditorPane();

                addWindowListener(new java.awt.event.WindowAdapter() {
                        public void windowClosing(java.awt.event.WindowEvent evt) {
                                exitForm(evt);
                        }
                });

                jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                // Hyperlink events are only fired by a JEditorPane that is not editable, so this
                // is required for link following.
                jEditorPane.setEditable(false);
                jEditorPane.setPreferredSize(new java.awt.Dimension(750, 580));
                jScrollPane1.setViewportView(jEditorPane);

                getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

                pack();
        }

        /** Closes the window */
        private void exitForm(java.awt.event.WindowEvent evt) {
                                                

                // Dispose releases the native window resources after the window is hidden.
                this.setVisible(false);
                this.dispose();
        }
                                          

        /**
        * @param args the command line arguments
        */
        public static void main(String args[]) {
                // Opens an empty help window with no page loaded, because the no-argument
                // constructor only builds the components.
                new AHelpScreen().setVisible(true);
        }
 

}
