// Stand-in for MPAndroidChart's Legend: the colour and label of each data set, under the chart.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
