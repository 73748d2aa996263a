package dimi.gui.simple;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

/**
 * Settings and helpers shared by the dissemination unit windows.
 */
public class DBaseGUI {

  /**
   * Period of the window updaters, in milliseconds.
   */
  public static final long UPDATER_PERIOD = 1000;

  /**
   * This is read once, when the class loads, so later changes to the screen size are not picked
   * up.
   */
  public static final java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();

  /**
   * Replaces the model's elements by the given objects on the event thread;
   * an unchanged list is left alone, so its selection stays.
   */
  public static void updateDefaultListModel(final DefaultListModel defaultListModel, final Object[] objects) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        boolean unchanged = defaultListModel.getSize() == objects.length;
        for (int i = 0; unchanged && i < objects.length; i++) {
          // The comparison is by identity, so an equal but distinct object still counts as a
          // change and rebuilds the list.
          unchanged = defaultListModel.get(i) == objects[i];
        }
        if (!unchanged) {
          defaultListModel.clear();
          for (int i = 0; i < objects.length; i++) {
            defaultListModel.addElement(objects[i]);
          }
        }
      }
    });
  }
}
