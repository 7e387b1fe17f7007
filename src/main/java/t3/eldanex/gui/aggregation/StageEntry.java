/*
 * Mutable model of one aggregation pipeline stage. It stores the operator, the specification text
 * and display flags, splits the specification into per-line StageLine objects, and converts to and
 * from a SavedStage document. Each setter updates its field and then calls fireChanged. The static
 * factories build an entry and then run afterCreate; the public and document constructors do not
 * run it. Stage numbers start at one, while getIndex and toIndex give the zero-based position.
 */
package t3.eldanex.gui.aggregation;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;

import t3.utils.persist.LoadContext;
import t3.utils.persist.Persistable;
import t3.utils.persist.PersistedValue;

/**
 * Description of an aggregation pipeline stage.
 */
public final class StageEntry implements Persistable {
    /**
     * Number of this stage; starts at one
     */
    public int       stageNum;
    /**
     * String representation of the aggregation operator for this stage, eg "$match"
     */
    private       String  operator;
    /**
     * Whether this stage is enabled
     */
    private       boolean enabled;
    /**
     * Whether restoring this stage failed
     */
    private       boolean failedRestore;
    /**
     * Whether the stage is shown expanded
     */
    private       boolean expanded;
    /**
     * The stage specification text
     */
    private       String  specification;
    /**
     * Whether the specification is a template
     */
    private       boolean specificationTemplate;
    /**
     * One entry per line of the specification
     */
    private List<StageLine> lines;
    /**
     * Optional name of the stage
     */
    private String stageName;
    private static final String CLASS_NAME = "StageEntry";

    /**
     * Builds an unnamed entry and runs afterCreate on it; any caller that needs that step must use
     * this or createNamed rather than a constructor.
     */
    static public StageEntry create( int stageNum, String operator, 
		String specification, boolean specificationTemplate, 
		boolean enabled, boolean failedRestore ) {
        StageEntry entry = new StageEntry( stageNum, operator, specification,
				specificationTemplate, enabled, failedRestore );
        entry.afterCreate();
        return entry;
    }
    static public StageEntry createNamed( int stageNum, String operator, 
		String specification, boolean specificationTemplate,
		boolean enabled, boolean failedRestore, String stageName) {
		StageEntry entry = new StageEntry( stageNum, operator, specification,
				specificationTemplate, enabled, failedRestore, stageName );
		entry.afterCreate();
		return entry;
	}
    
    /**
     * Central constructor that the others delegate to; expanded always starts false here, and the
     * document constructor may overwrite it afterwards.
     */
    private StageEntry(int stageNum, String operator, String specification,
		boolean specificationTemplate, boolean enabled, boolean failedRestore, 
		String stageName ) {
		this.stageNum = stageNum;
		this.operator = operator;
    	this.failedRestore = failedRestore;
    	this.enabled = enabled;
		this.expanded = false;
		this.stageName = stageName;
		// A null specification becomes an empty string so setSpecification can trim and split it;
		// an empty text yields one empty StageLine.
		if (specification == null) {
			this.setSpecification("");
		} else {
			this.setSpecification(specification);
		}
		// Must follow setSpecification, which resets the template flag to false.
		this.setSpecificationTemplate(specificationTemplate);
	}
    private StageEntry( int stageNum, String operator, String specification, 
						boolean specificationTemplate, boolean enabled, 
						boolean failedRestore ) {
		this( stageNum, operator, specification, specificationTemplate,
				enabled, failedRestore, null );
	}

    /**
     * Public shortcut for a stage that is enabled and not marked as a failed restore.
     */
    public StageEntry( int stageNum, String operator, String specification,
                       boolean specificationTemplate ) {
    	this( stageNum, operator, specification, specificationTemplate, true, false);
    }

    /**
     * Document ctor
     *
     * @param document Value returned from {@link StageEntry#toDocument()}
     */
    StageEntry( SavedStage document, LoadContext loadContext ) 
	{
        // stageNum, enabled and failedRestore are unboxed, so a document missing any of them
        // throws NullPointerException; stageName falls back to null.
        this( ((Integer) document.getField( "stageNum" )).intValue(),
              (String) document.getField( "operator" ),
              (String) document.getField( "specification" ),
				false,
              ((Boolean) document.getField( "enabled" )).booleanValue(),
              ((Boolean) document.getField( "failedRestore" )).booleanValue(),
			  (String) document.getFieldOrDefault( "stageName", null ) );
		// expanded and specificationTemplate are optional; when absent they keep the false set by
		// the delegated constructor.
		if ( document.getField( "expanded" ) != null ) {
			this.expanded = (Boolean) document.getField( "expanded" );
		}
		if ( document.getField( "specificationTemplate" ) != null ) {
			this.specificationTemplate =
							(Boolean) document.getField( "specificationTemplate" );
		}
    }

    /**
     * For a disabled stage 3, true gives "Stage 3 [disabled]" and false gives just "3"; the
     * disabled marker appears only with the full-name flag.
     */
    public String describe( boolean fullNameFlag ) {
        StringBuilder description = new StringBuilder();
        if ( fullNameFlag ) {
            description.append( "Stage " );
        }
        description.append( stageNum );
        if ( !enabled && fullNameFlag) {
            description.append( " [disabled]" );
        }
        return description.toString();
    }


    /**
     * Equality covers only stageNum, enabled, operator and specification; the name, expanded,
     * template and failed-restore flags are ignored.
     */
    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        StageEntry that = (StageEntry) o;

        if ( enabled != that.enabled ) return false;
        if ( stageNum != that.stageNum ) return false;
        if ( operator != null ? !operator.equals( that.operator ) : that.operator
                                                                    != null ) {
            return false;
        }
        return specification != null ?
               specification.equals( that.specification ) :
               that.specification == null;

    }

    /**
     * Combines the same four fields as equals with the usual 31 multiplier, so equal entries get
     * equal hashes.
     */
    @Override
    public int hashCode() {
        int result = stageNum;
        result = 31 * result + ( enabled ? 1 : 0 );
        result = 31 * result + ( operator != null ? operator.hashCode() : 0 );
        result = 31 * result + ( specification != null ?
                                 specification.hashCode() :
                                 0 );
        return result;
    }

    @Override
    public String toString() {
        return "StageEntry{" + "stageNum=" + stageNum + ", operator='" +
               operator + '\'' + ", specification='" + specification + '\'' +
               '}';
    }

    public String getSpecification() {
        return specification;
    }
    
    /**
     * Trims the text and collapses each whitespace run to one space, so "  {$gt:\n   1}  " becomes
     * "{$gt: 1}".
     */
    public String getNormalizedSpecification() {
    	if (specification != null) {
    		return specification.trim().replaceAll("\\s+", " ");
    	} else {
    		return null;
    	}
    }

    /**
     * The argument must not be null, since it is trimmed. The platform line separator becomes \n
     * before the text is trimmed and split, so leading and trailing blank lines drop out:
     * "\n\nx\n" yields the single line "x". The template flag is reset to false, and the line list
     * is rebuilt as a new list.
     */
    public void setSpecification( String specification ) {
        this.specification = specification;
		lines = new ArrayList();
		specificationTemplate = false;
		Splitter.on("\n").split( this.specification.replace(
        	System.lineSeparator(), "\n").trim() ).forEach( s ->
			this.lines.add( new StageLine( this, this, s ) ) );
        fireChanged();
    }

    /**
     * Returns the live list built by setSpecification; a new specification replaces the list
     * instead of clearing it, so older references keep the old lines.
     */
    public List getLines() {
        return lines;
    }

    public boolean isSpecificationTemplate() {
        return specificationTemplate;
    }

	public void setSpecificationTemplate( boolean specificationTemplate ) {
		this.specificationTemplate = specificationTemplate;
        fireChanged();
    }

    /**
     * @return Number of this stage in the pipeline
     */
    public int getStageNum() {
        return stageNum;
    }

    /**
     * Zero-based position: stage 1 is index 0.
     */
    public int getIndex() {
        return this.stageNum - 1;
    }

    public static int toIndex( int stageNum ) {
        return stageNum - 1;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator( String operator ) {
        this.operator = operator;
        fireChanged();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
        fireChanged();
    }

    public boolean isFailedRestore() {
        return failedRestore;
    }

    public void setFailedRestore( boolean failedRestore ) {
        this.failedRestore = failedRestore;
        fireChanged();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded( boolean expanded ) {
        this.expanded = expanded;
        fireChanged();
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName( String stageName ) {
        this.stageName = stageName;
        fireChanged();
    }

    /**
     * stageName is written only when it is set; the document constructor reads it with a null
     * default, so a nameless stage is restored without a name.
     */
    public SavedStage toDocument() {
        SavedStage doc = new SavedStage();
        doc.setField( "stageNum", stageNum );
        doc.setField( "operator", operator );
        doc.setField( "enabled", enabled );
        doc.setField( "specification", specification );
        doc.setField( "specificationTemplate", specificationTemplate );
        doc.setField( "failedRestore", failedRestore );
        doc.setField( "expanded", expanded );
        if ( stageName != null ) {
            doc.setField( "stageName", stageName );
        }
        return doc;
    }

    /**
     * The persisted form is the same SavedStage document.
     */
    @Override
    public PersistedValue toPersisted() {
    	return this.toDocument();
    }
}
