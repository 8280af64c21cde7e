/*
 * Smooths a stream of samples with a fixed 13-tap weighted sum, keeping past inputs in a ring
 * buffer so that successive filterData calls continue one signal; a new Filter starts from zeros.
 */
package com.sonyericsson.androidapp.walkmate.pedometer;

/**
 * FIR filter over a circular buffer of the last samples.
 */
public class Filter {
	private static final int FILTER_LENGHT = 13;

	private static double[] filter_params = { -0.093697093084572, 0.1237993065908,
			0.115863822158024, 0.128566794157734, 0.14583855101125,
			0.159109279639382, 0.163989439830596, 0.159109279639382,
			0.14583855101125, 0.128566794157734, 0.115863822158024,
			0.1237993065908, -0.093697093084572 };

	private double[] buffer = null;
	private int buffer_p;

	public Filter() {
		buffer = new double[FILTER_LENGHT];
		for (int i = 0; i < FILTER_LENGHT; i++) {
			buffer[i] = 0;
		}
		buffer_p = 0;
	}

	public double[] filterData(double[] indata) {
		double[] outdata = new double[indata.length];
		for (int i = 0; i < indata.length; i++) {
			double tempval = 0.0;
			for (int j = 0; j < FILTER_LENGHT - 1; j++) {
				// buffer_p moves back one slot per sample, so j=0 reads the oldest of the 12 kept
				// inputs and j=11 the newest; with buffer_p 0, j=0 reads slot 12 and j=11 slot 1.
				tempval += buffer[(buffer_p - j + FILTER_LENGHT - 1)
						% FILTER_LENGHT]
						* filter_params[j];
			}
			tempval += indata[i] * filter_params[FILTER_LENGHT - 1];
			outdata[i] = tempval;
			buffer[buffer_p] = indata[i];
			// Adding 12 mod 13 steps back one slot, so 0 becomes 12.
			buffer_p += (FILTER_LENGHT - 1);
			buffer_p %= FILTER_LENGHT;
		}

		return outdata;
	}
}
