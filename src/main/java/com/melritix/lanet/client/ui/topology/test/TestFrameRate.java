/*
 * Opens a Swing window that paints a small test topology, limits repainting to a target frame rate
 * set on a slider, and shows the measured rate below the graph. The slider's listener writes the
 * shared static target and clears the shared MovingAverage. The anonymous TestTopology subclass
 * stamps the start time in prepaint. In postpaint it sleeps away whatever is left of the per-frame
 * budget, adds the full frame time to the average and updates the label. Vertex placement is
 * chosen per vertex class, and the graph is one device with eight interfaces, the first of which
 * links to ten addresses.
 */
package com.melritix.lanet.client.ui.topology.test;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.functor.transformers.OutputIterableTransformer;
import com.melritix.commons.jung.layout.MappedVertexLayoutTransformer;
import com.melritix.commons.jung.layout.SimpleVertexLayout;
import com.melritix.commons.jung.layout.VertexLayoutSetLayout;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.topology.layout.DeviceLayout;
import com.melritix.lanet.client.ui.topology.layout.TabularInterfaceSatelliteLayout;
import com.melritix.lanet.client.ui.topology.system.MultiRingInterfaceLayout2;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import edu.uci.ics.jung.algorithms.layout.Layout;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestFrameRate
{
   private static final Logger LOGGER = LogManager.getLogger();
   /**
    * Target frames per second, read by postpaint on every frame and rewritten only by the slider
    * listener; it starts at 60, and the slider's range of 1 to 100 keeps it from reaching zero in
    * the divisor.
    */
   private static int maxFrameRateSeconds = 60;

   /**
    * Fixed-size ring buffer holding the mean of the last size samples, with the sum updated
    * incrementally instead of recomputed.
    */
   private static class MovingAverage
   {
      private final int size;
      private double[] values;
      private double sum;
      /**
       * Slot the next sample overwrites; it wraps back to 0 after size - 1.
       */
      private int nextIndex;
      /**
       * Number of filled slots, capped at size, used as the divisor so the mean is right before
       * the buffer fills.
       */
      private int count;

      public MovingAverage(int size)
      {
         if(size < 1)
         {
            throw new IllegalArgumentException("size is less than 1");
         }
         this.size = size;
         values = new double[size];
      }

      public void add(Double value)
      {
         // Removes the sample being overwritten; while the buffer is still filling, that slot
         // holds 0.0, so nothing changes. With size 3 and samples 1, 2, 3, 4, sum goes 1, 3, 6,
         // then 6 - 1 + 4 = 9 for a mean of 3.
         sum -= values[nextIndex];
         sum += value;
         values[nextIndex] = value;
         nextIndex = (nextIndex + 1) % size;
         if(count < size)
         {
            ++count;
         }
      }

      public double getAverage()
      {
         // Returns 0.0 when nothing has been added since construction or the last clear, avoiding
         // 0/0.
         return (count >= 1) ? sum / (double)count : 0.0;
      }

      public void clear()
      {
         // nextIndex is left as is; zeroing every slot keeps the subtraction in add correct
         // wherever writing resumes.
         count = 0;
         sum = 0.0;
         Arrays.fill(values, 0.0);
      }
   }

   public static void main(String... args) throws Exception
   {
      // Initialization
      Log4jUtils.configureConsoleAppender();
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      ClientServices services = null;

      JFrame frame = new JFrame("TestFrameRate");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      JPanel panel = new JPanel(new BorderLayout());
      frame.setContentPane(panel);

      // Target frame rate control
      JPanel sliderPanel = new JPanel(new BorderLayout());
      panel.add(sliderPanel, BorderLayout.NORTH);

      sliderPanel.add(new JLabel("Target frame rate (fps): "), BorderLayout.WEST);

      // Averages the last 20 frame durations in nanoseconds; shared by the slider listener and the
      // paint hooks.
      MovingAverage averageNanos = new MovingAverage(20);

      final JSlider frameRateSlider = new JSlider(1, 100, maxFrameRateSeconds);
      frameRateSlider.setMajorTickSpacing(1);
      frameRateSlider.setMinorTickSpacing(1);
      frameRateSlider.setSnapToTicks(true);
      frameRateSlider.setPaintTicks(true);
      frameRateSlider.setPaintLabels(true);
      // Labels only 1 and the multiples of 5 up to 100, while ticks are drawn at every integer.
      Dictionary<Integer, JComponent> labels = new Hashtable<>();
      labels.put(1, new JLabel("1"));
      for(int i = 5; i <= 100; i += 5)
      {
         labels.put(i, new JLabel(String.valueOf(i)));
      }
      frameRateSlider.setLabelTable(labels);
      frameRateSlider.addChangeListener(new ChangeListener()
      {
         @Override
         public void stateChanged(ChangeEvent e)
         {
            maxFrameRateSeconds = frameRateSlider.getValue();
            // Discards samples taken at the old target so the displayed rate reflects only the new
            // one.
            averageNanos.clear();
         }
      });
      sliderPanel.add(frameRateSlider, BorderLayout.CENTER);

      // Average frame rate indicator
      final JLabel frameRateLabel = new JLabel("Average frame rate:");
      frameRateLabel.setOpaque(true);
      panel.add(frameRateLabel, BorderLayout.SOUTH);

      // Initialize topology
      @SuppressWarnings({"rawtypes", "unchecked"})
      OutputIterableTransformer transformer = new MappedVertexLayoutTransformer(CollectionUtils.toImmutableMap(new ImmutablePair(
              DeviceSerial.class, new DeviceLayout()), new ImmutablePair(InterfaceId.class,
              new MultiRingInterfaceLayout2(services, true)), new ImmutablePair(Ipv4Address.class,
              new TabularInterfaceSatelliteLayout(150, 135, 30))), new SimpleVertexLayout(Object.class));
      // The transformer's map picks a vertex layout by vertex class: one for devices, one for
      // interfaces and a tabular one for IPv4 addresses.
      Layout<Object, Object> layout = new VertexLayoutSetLayout(transformer);
      final TestTopology topology = new TestTopology(layout)
      {
         // Set in prepaint and read in postpaint of the same frame, so the two hooks must run in
         // that order.
         private long frameStartTimeNanos;

         @Override
         protected void prepaint()
         {
            super.prepaint();
            // Stamped after super.prepaint(), so the superclass's own preparation is not counted
            // in the frame time.
            frameStartTimeNanos = System.nanoTime();
         }

         @Override
         protected void postpaint()
         {
            long frameEndTimeNanos = System.nanoTime();
            // Integer frame budget: at 60 fps, 1000000000 / 60 = 16666666 ns.
            long nanosPerFrame = 1000000000 / maxFrameRateSeconds;
            // Budget left after painting; zero or negative means the frame already overran, and no
            // sleep happens.
            long excess = nanosPerFrame - (frameEndTimeNanos - frameStartTimeNanos);
            if(excess > 0)
            {
               try
               {
                  // Splits the remainder into whole milliseconds and leftover nanoseconds, the
                  // latter in 0..999999 as Thread.sleep requires; 12666666 ns becomes 12 ms plus
                  // 666666 ns.
                  Thread.sleep(excess / 1000000L, (int)(excess % 1000000));
               }
               catch(InterruptedException ie)
               {
                  // An interrupted sleep only shortens the frame; the measurement below still uses
                  // the real elapsed time.
                  LOGGER.warn("sleep() interrupted", ie);
               }
            }

            long actualEndTimeNanos = System.nanoTime();
            // Measured from the prepaint stamp to after the sleep, so it covers painting plus
            // throttling.
            long elapsedTimeNanos = actualEndTimeNanos - frameStartTimeNanos;
            averageNanos.add((double)elapsedTimeNanos);
            double averageElapsedTime = averageNanos.getAverage();
            // Converts mean nanoseconds per frame to frames per second: a mean of 20000000 ns
            // gives 50.0 fps.
            double rate = (averageElapsedTime > 0.0) ? 1000000000 / averageElapsedTime : 0.0;
            frameRateLabel.setText(String.format("Average frame rate: %.1f fps", rate));
            super.postpaint();
         }
      };
      panel.add(topology, BorderLayout.CENTER);

      DeviceSerial deviceSerial = new DeviceSerial("192.168.2.1");
      topology.addDevice(deviceSerial);
      for(int i = 0; i < 8; ++i)
      {
         topology.addInterface(new InterfaceId(deviceSerial, "Interface" + i));
      }

      // Built from the same device and name as the first interface added above; the ten edges
      // below attach to it.
      InterfaceId interfaceId = new InterfaceId(deviceSerial, "Interface0");
      for(int i = 0; i < 10; ++i)
      {
         Ipv4Address address = new Ipv4Address(i);
         topology.addVertex(address);
         // A fresh Object per edge gives each of the ten edges a distinct key.
         topology.addDirectedEdge(new Object(), interfaceId, address);
      }

      frame.setSize(800, 800);
      frame.setVisible(true);
   }
}
