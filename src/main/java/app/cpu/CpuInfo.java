package app.cpu;

public abstract class CpuInfo
{
    // Returns the number of available processor cores (CPU cores).
    public static int getProcessorCount()
    {
        // The count can change while the process runs, so callers should read it when needed
        // rather than keep it.
        return Runtime.getRuntime().availableProcessors();
    }
}
