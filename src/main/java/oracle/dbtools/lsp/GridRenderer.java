/*
 * Reuses HtmlRenderer unchanged; BackgroundParser installs one as its default renderer.
 */
package oracle.dbtools.lsp;

class GridRenderer extends HtmlRenderer {

  public GridRenderer(BackgroundParser p_parser) {
    super(p_parser);
  }

  
}
