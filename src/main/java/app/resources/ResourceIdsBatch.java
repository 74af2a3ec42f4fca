package app.resources;

/**
 * These six static non-final ints rise in order but with uneven steps. batchResA to batchResB is
 * 12, and batchResB to batchResC is 285.
 */
@SuppressWarnings("unused")
public abstract class ResourceIdsBatch {
	public static int batchResA = 2132017152;
	public static int batchResB = 2132017164;
	public static int batchResC = 2132017449;
	public static int batchResD = 2132017467;
	public static int batchResE = 2132017468;
	public static int batchResF = 2132017504;
}
