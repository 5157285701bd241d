/*
 * Chooses per-model tuning values from the device model string. getNoiseThreshold picks 5000,
 * 12288 or the default 1000 for the amplitude RecordThread uses to detect crossings; getOffset
 * picks -3 or 0.
 */
package card.reader;

public class DeviceTuning {
	private boolean isInvertedModel(String model) {
		return "GT-I9300".equals(model)
				|| "GT-P3100".equals(model)
				|| "GT-I9308".equals(model)
				|| "Lenovo A830".equals(model)
				|| "LT26ii".equals(model)
				|| "GT-N7102".equals(model)
				|| "GT-N7100".equals(model)
				|| "GT-I9500".equals(model)
				|| "SCH-i939D".equals(model)
				|| "Galaxy Nexus".equals(model)
				|| "2013022".equals(model);
	}

	private boolean isDelayedModel(String model) {
		return ("Lenovo A798t".equals(model))
				|| ("HTC Desire".equals(model))
				|| ("GT-I9268".equals(model))
				|| ("GT-I9308".equals(model))
				|| ("GT-I9300".equals(model))
				|| ("GT-I9100".equals(model))
				|| ("SHV-E160S".equals(model))
				|| ("GT-S7562i".equals(model))
				|| ("A800".equals(model))
				|| ("Incredible S".equals(model))
				|| ("SAMSUNG-SGH-I337".equals(model))
				|| ("ZTE N880G".equals(model))
				|| ("y500-T00".equals(model))
				|| ("Lenovo A658t".equals(model));

	}

	private boolean isSpecialModel(String model) {
		return ("Haier HW-W910".equals(model))
				|| ("C6602".equals(model)) || ("V9".equals(model));
	}

	/**
	 * The delayed list is checked first. A null or unlisted model fails every equals test and gets
	 * 1000.
	 */
	public int getNoiseThreshold(String model) {
		if (isDelayedModel(model))
			return 5000;
		if (isSpecialModel(model))
			return 12288;
		return 1000;
	}

	/**
	 * Gives -3 for models in the inverted list and 0 for all others, including null.
	 */
	public int getOffset(String model) {
		if (isInvertedModel(model))
			return -3;
		return 0;
	}
}
