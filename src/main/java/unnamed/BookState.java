/*
 * Holds everything the library knows about one book: identity, license and support status,
 * metadata, reading position, download state and user flags. Identity is the BookTarget built from
 * asin and bookSample, and equals and hashCode use only that, so two states for the same book
 * compare equal even when their other fields differ. Progress is derived on demand from
 * totalPositions, progressStart and progressEnd through calculateProgress, and is null while any
 * of the three is missing.
 */
package unnamed;

import com.amazon.klite.library.BookLicenseJobIntentService;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Complete state information for a book
 */
public final class BookState {
    // Basic identity
    public final BookTarget bookId;
    /**
     * Set from the constructor's sample argument, separate from bookId, which takes its sample
     * flag from bookSample.
     */
    public boolean sample;
    
    // License and support state
    public BookLicenseJobIntentService.LicenseState licenseState;
    /**
     * Private; outside code reads it only through isSupported.
     */
    private LibraryFilter.SupportStatus supportStatus;
    
    // Metadata
    public String title;
    public List<String> authors;
    public String coverUrl;
    private String imageUrl;
    
    // Purchase and positioning info
    public Date purchaseDate;
    public Integer firstPage;
    public Integer lastPage;
    public Integer lastPosition;
    public Integer totalPositions;
    public Integer progressStart;
    public Integer progressEnd;
    public Date lastOpened;
    
    // Download and media state
    public Date downloadedDate;
    public Integer pages;
    /**
     * Separate from pages; hasPages and hasNoPages look only at pages.
     */
    Integer pageCount;
    
    // Flags
    public Boolean favorite;
    public Boolean archived;
    public boolean hidden;
    boolean fullyDownloaded;
    
    public TextSetting readingState;
    public StorageMode downloadState;
    public FullBookDownloadManager.DownloadStatus mediaState;
    public DownloadError syncState;
    private boolean sampleDownloaded;

    public BookState(
            // Basic identity
            String asin, 
            boolean bookSample, 
            boolean sample,
            
            // License and support state
            BookLicenseJobIntentService.LicenseState licenseState,
            LibraryFilter.SupportStatus supportStatus,
            
            // Metadata
            String title,
            List<String> authors,
            String coverUrl,
            String imageUrl,
            
            // Purchase and positioning info
            Date purchaseDate,
            Integer firstPage,
            Integer lastPage,
            Integer progressStart,
            Integer progressEnd,
            Integer lastPosition,
            Integer totalPositions,
            Date lastOpened,
            
            // Download and media state
            Date downloadedDate,
            Integer pages,
            Integer pageCount,
            
            // Flags
            boolean favorite,
            boolean archived,
            boolean hidden,
            boolean fullyDownloaded,
            
            TextSetting readingState,
            StorageMode downloadState,
            FullBookDownloadManager.DownloadStatus mediaState,
            DownloadError syncState,
            boolean sampleDownloaded) {
        
        // Only asin and bookSample feed the identity that equals, hashCode and list diffing rely
        // on.
        this.bookId = new BookTarget(asin, bookSample);
        this.sample = sample;
        this.licenseState = licenseState;
        this.supportStatus = supportStatus;
        this.title = title;
        this.authors = authors;
        this.coverUrl = coverUrl;
        this.imageUrl = imageUrl;
        this.purchaseDate = purchaseDate;
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.lastPosition = lastPosition;
        this.totalPositions = totalPositions;
        this.progressStart = progressStart;
        this.progressEnd = progressEnd;
        this.lastOpened = lastOpened;
        this.downloadedDate = downloadedDate;
        this.pages = pages;
        this.pageCount = pageCount;
        this.favorite = favorite;
        this.archived = archived;
        this.hidden = hidden;
        this.fullyDownloaded = fullyDownloaded;
        this.readingState = readingState;
        this.downloadState = downloadState;
        this.mediaState = mediaState;
        this.syncState = syncState;
        this.sampleDownloaded = sampleDownloaded;
    }

    /**
     * Computes (totalPositions - start + 1) / (end - start + 1) * 100 in float; for example 50, 1,
     * 200 gives 50 / 200 * 100 = 25.0.
     */
    public static float calculateProgress(int totalPositions, int start, int end) {
        float calculated = (float)(totalPositions - start + 1) / (float)(end - start + 1) * 100.0f;
        // Floors the result at 1, so a computed 0 or a negative value reports 1; there is no cap
        // at 100.
        return Math.max(calculated, 1.0f);
    }

    public final boolean isNew() {
        // The window is 21 days in milliseconds, 1,814,400,000, which still fits in an int; a
        // purchase exactly at the cutoff is not new, and a null date is never new.
        return purchaseDate != null && purchaseDate.after(new Date(System.currentTimeMillis() - ((3 * 7) * 24 * 60 * 60 * 1000)));
    }

    public final boolean isSupported() {
        return supportStatus == LibraryFilter.SupportStatus.SUPPORTED;
    }

    public final boolean hasProgress() {
        if (progressStart != null && progressEnd != null && totalPositions != null) {
            return true;
        }
        return false;
    }

    public final boolean isProgressMissing() {
        return !hasProgress();
    }

    /**
     * Truncates toward zero, so 25.9 becomes 25; because calculateProgress floors at 1, a present
     * progress is never below 1.
     */
    public final Integer getProgressPercent() {
        if (isProgressMissing()) {
            return null;
        }
        float calculated = calculateProgress(totalPositions, progressStart, progressEnd);
        return (int)calculated;
    }

    public final boolean hasPages() {
        // A null count and a zero or negative count both mean the book has no pages.
        if (pages == null || pages <= 0) {
            return false;
        }
        return true;
    }

    public final boolean hasNoPages() {
        return !hasPages();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        // Uses getClass, so only another BookState can be equal.
        if (obj == null || getClass() != obj.getClass()) return false;
        BookState book = (BookState) obj;
        return new EqualsBuilder().append(bookId, book.bookId).isEquals();
    }

    @Override
    public final int hashCode() {
        // Matches equals by hashing only bookId.
        return bookId.hashCode();
    }
}
