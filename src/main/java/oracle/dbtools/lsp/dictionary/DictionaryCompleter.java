/*
 * Offers filter snippets for a dictionary document. The cursor's character position is mapped to a
 * token offset, and the Earley rules still pending there are read from the parser's chart. Each
 * pending filter or condition rule at pos 0 adds one snippet.
 */
package oracle.dbtools.lsp.dictionary;

import java.util.List;

import oracle.dbtools.app.Completer;
import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.app.CompletionList;
import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.RecognizedRule;
import oracle.dbtools.parser.plsql.SyntaxError;

public class DictionaryCompleter extends Completer {
    BackgroundParser parser;

    public DictionaryCompleter(BackgroundParser parser) { this.parser=parser; }
    
    @Override
    public CompletionList complete(String input, int pos) {
      // input is not read; completion works only from the parser's current tokens and matrix.
      int srcOffset = LexerToken.char2lex(parser.src, pos, true);
      List<RecognizedRule> pendingRules = SyntaxError.pendingRules(parser.earley, parser.matrix, srcOffset);
      CompletionList ret = new CompletionList();
      for (RecognizedRule rr : pendingRules) {
        // A filter rule gets the bracketed form and a condition rule the bare predicate; several
        // matching rules add repeated items.
        if ("filter".equals(rr.head) && rr.pos==0) {
          ret.add(new CompletionItem("[ /*OBJECT_*/NAME like '%']", CompletionItem.Type.SNIPPET));
        } else if ("condition".equals(rr.head) && rr.pos==0) {
          ret.add(new CompletionItem("/*OBJECT_*/NAME like '%'", CompletionItem.Type.SNIPPET));
        } 
      }
      return ret;
    }

}
