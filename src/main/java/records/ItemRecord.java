/*
 * Holds one record as final fields set once by the constructor and read back unchanged through
 * getters. Nothing is computed or validated.
 */
package records;

/**
 * One purchase or access grant read from the cloud: product, course, access type, platform it
 * was bought on, status and dates.
 */
public class ItemRecord {
    public final String documentId, productId;
    public final int courseId, familyType, accessType, platform, purchaseStatus, period;
    public final boolean autoRenewing;
    public final long startDate, endDate, autoResume;

    /**
     * The argument order differs from the field declarations: courseId comes before productId.
     * Callers must follow this constructor's order, because both values are plain types and a swap
     * of neighbouring ints would still compile.
     */
    public ItemRecord(String documentId, int courseId, String productId, int familyType, int accessType, int platform, int purchaseStatus, int period, boolean autoRenewing, long startDate, long endDate, long autoResume) {
        this.documentId = documentId;
        this.courseId = courseId;
        this.productId = productId;
        this.familyType = familyType;
        this.accessType = accessType;
        this.platform = platform;
        this.purchaseStatus = purchaseStatus;
        this.period = period;
        this.autoRenewing = autoRenewing;
        this.startDate = startDate;
        this.endDate = endDate;
        this.autoResume = autoResume;
    }

    /**
     * Each getter returns its public field as is, so reading the field directly gives the same
     * value.
     */
    public String getDocumentId() { return documentId; }
    public int getCourseId() { return courseId; }
    public String getProductId() { return productId; }
    public int getFamilyType() { return familyType; }
    public int getAccessType() { return accessType; }
    public int getPlatform() { return platform; }
    public int getPurchaseStatus() { return purchaseStatus; }
    public int getPeriod() { return period; }
    public boolean isAutoRenewing() { return autoRenewing; }
    public long getStartDate() { return startDate; }
    public long getEndDate() { return endDate; }
    public long getAutoResume() { return autoResume; }
}
