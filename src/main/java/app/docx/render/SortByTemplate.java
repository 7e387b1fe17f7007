package app.docx.render;

class SortByTemplate extends SimpleChartPart {

  private ChartPartBase runTemplate;

  public SortByTemplate(ElementKind type, String source) {
    super(type, source);
  }

  public SortByTemplate setLimit(String limit) {
    putPlaceholder("limit", escapeLineBreaks(limit));
    return this;
  }

  public SortByTemplate setSortBy(String sortBy) {
    // Lines are laid out with the run prefix of runTemplate. During the constructor's dry run,
    // runTemplate is still null, so plain runs are used.
    putPlaceholder("sort_by", toXmlText(sortBy, runTemplate));
    return this;
  }

  /**
   * Defaults cover both placeholders so that the dry run and a fresh begin() render completely.
   */
  protected SortByTemplate begin() {
    super.self();
    setSortBy("{}");
    setLimit("0");
    return this;
  }

  public void setRunTemplate(ChartPartBase runTemplate) {
    this.runTemplate = runTemplate;
  }

  @Override
  protected TemplateBase self() {
    return begin();
  }
}
