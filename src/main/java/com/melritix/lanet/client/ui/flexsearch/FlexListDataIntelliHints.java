/*
 * Offers autocompletion hints for a filter expression typed into a text component, with a taxonomy
 * factory as the source of candidates. updateHints reads the text up to the caret and splits it
 * with splitPartialSegment into a finished prefix and the token being typed. It picks a candidate
 * list from how the prefix ends, then ranks the candidates against that token. acceptHint replaces
 * the token with the chosen hint, quoting it when needed, and places the caret after it. Popup
 * events are relayed to listeners added through addPopupMenuListener.
 */
package com.melritix.lanet.client.ui.flexsearch;

import com.jidesoft.hints.ListDataIntelliHints;
import com.jidesoft.popup.JidePopup;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexAttribute;
import com.melritix.lanet.server.core.flexsearch.taxonomy.FlexTaxonomyFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

public class FlexListDataIntelliHints extends ListDataIntelliHints {

	private final FlexTaxonomyFactory flexTaxonomyFactory;
	private final String username;
	private final boolean historical;
	private final boolean entityOnly;
	
	/**
	 * A hint containing any of these characters would be read as a separator or operator, so
	 * acceptHint wraps it in double quotes.
	 */
	private final List<Character> SPECIAL_CHARS = new ArrayList<>(Arrays.asList(new Character[] {' ', '&', '|', '.', '=', '(', ')'}));
	
	public FlexListDataIntelliHints(JTextComponent textComponent, FlexTaxonomyFactory flexTaxonomyFactory, String username, boolean historical, boolean entityOnly) {
		// The top-level taxonomy chosen by entityOnly is the initial hint list; the fields are
		// kept so lists can be rebuilt as the text changes.
		super(textComponent, flexTaxonomyFactory.getFlexTaxonomy(entityOnly));
		this.flexTaxonomyFactory = flexTaxonomyFactory;
		this.username = username;
		this.historical = historical;
		this.entityOnly = entityOnly;
	}
	
	@Override
	public JComponent createHintsComponent() {
		JPanel panel = (JPanel) super.createHintsComponent();
		return panel;
	}
	
	@Override
	public boolean updateHints(Object value) {
		if (value == null) {
			return false;
		}
		String fullText = value.toString();
		// Only the text left of the caret drives the hints, so editing mid-expression completes
		// the token at the caret.
		int caret = super.getTextComponent().getCaretPosition();
		if (caret < fullText.length()) {
			fullText = fullText.substring(0, caret);
		}
		//filter list display based on last token
		JList jList = super.getList();
		String completedSegments = splitPartialSegment(fullText)[0];		
	    List<FlexAttribute<?>> list = new ArrayList<>();
	    if ( completedSegments.isEmpty() ) {
	    	list = this.flexTaxonomyFactory.getFlexTaxonomy( entityOnly );
	    }
	    else {
		    // Ending with '.' or '+', trailing spaces allowed, asks for the children of the
		    // attribute before it; ending with '=' or '!=' asks for its values.
		    Pattern pattern = Pattern.compile(".*[\\.+]\\s*$");
		    Matcher matcher = pattern.matcher(completedSegments);
		    boolean matchDot = matcher.matches();
		    pattern = Pattern.compile(".*(!=|=)\\s*$");
		    matcher = pattern.matcher(completedSegments);
		    boolean matchEq = matcher.matches();
		    if ( matchDot || matchEq ) {
				//extract parent node
		    	String trim = completedSegments.trim();
		    	// The parent starts after the last logical operator or bracket, and for a dot also
		    	// after the last '='; the dot itself is no boundary, so "flow.ip." yields the full
		    	// path "flow.ip".
		    	int beginIndex = -1;
		    	beginIndex = Math.max(beginIndex, trim.lastIndexOf('&'));
		    	beginIndex = Math.max(beginIndex, trim.lastIndexOf('|'));
		    	beginIndex = Math.max(beginIndex, trim.lastIndexOf('('));
		    	beginIndex = Math.max(beginIndex, trim.lastIndexOf(')'));
		    	if (matchDot) {
		    		beginIndex = Math.max(beginIndex, trim.lastIndexOf('='));
		    	}
		    	int operatorLength = 1;
				if ( trim.endsWith("!=") ) {
					operatorLength = 2;
				}
		    	// Example: "site=A & flow." has its last boundary '&' at 7 and length 14, so the
		    	// parent is substring(8, 13), " flow", trimmed to "flow". If this range check
		    	// fails, the list stays empty.
		    	if ( beginIndex < trim.length()-operatorLength) {
			    	String parent = trim.substring(beginIndex+1, trim.length()-operatorLength);
					if ( matchDot ) {
						list = this.flexTaxonomyFactory.getChildFlexTaxonomy(parent.trim());
					}
					else {
						list = this.flexTaxonomyFactory.getFlexTaxonomyValues(parent.trim(), this.historical, this.entityOnly, this.username);
					}
		    	}
		    }
		    else {
			    //reset to top level list if last element is not a dot to prevent empty list from ie. starting a new filtering by inserting one of the logical statement characters i.e. & | ( 
			    pattern = Pattern.compile(".*[\\(&\\|]\\s*$");
			    matcher = pattern.matcher(completedSegments);
			    if (matcher.matches()) {
			    	list = this.flexTaxonomyFactory.getFlexTaxonomy(entityOnly);
				}
		    }
	    }
    	String partialSegment = splitPartialSegment(fullText)[1];
    	// Matching ignores case and drops items that match neither way. Example: for "ip",
    	// "ip.src" is placed before "flow.ip" and "app" is left out.
    	if (!partialSegment.isEmpty()){
			//filter by startwith and prioritize listing items that startswith token then contains token below
    		List<FlexAttribute<?>> hintListStartWith = new ArrayList<FlexAttribute<?>>();
    		List<FlexAttribute<?>> hintListContains = new ArrayList<FlexAttribute<?>>();
    		for (int i=0; i<list.size(); i++) {
    			FlexAttribute<?> item = list.get(i);
    			if (item.toString().toLowerCase().startsWith(partialSegment.toLowerCase())) {
    				hintListStartWith.add(item);
    			}
    			else if (item.toString().toLowerCase().contains(partialSegment.toLowerCase())) {
    				hintListContains.add(item);
    			}
    		}
    		list.clear();
    		list.addAll(hintListStartWith);
    		list.addAll(hintListContains);
    	}
	    // Returning false reports that no hints are available for this text.
	    if ( list.isEmpty() ) {
	    	return false;
	    }

        // set new data
	    jList.setListData(list.toArray());

        // select first item
        if (jList.getModel().getSize() > 0) {
            jList.setSelectedIndex(0);
        }

		return true;
	}
	
	/**
	 * Splits after the last '.', '=', ' ', '&', '|', '(' or ')'. Example: "site=Hon" gives "site="
	 * and "Hon". lastIndexOf returns -1 for an absent character, so with no delimiter beginIndex
	 * ends at -1 and the whole text is the partial segment.
	 */
	private String[] splitPartialSegment(String fullText) {		
		int beginIndex = -10;
		beginIndex = Math.max(beginIndex, fullText.lastIndexOf('.'));
		beginIndex = Math.max(beginIndex, fullText.lastIndexOf('='));
		beginIndex = Math.max(beginIndex, fullText.lastIndexOf(' '));
		beginIndex = Math.max(beginIndex, fullText.lastIndexOf('&'));
		beginIndex = Math.max(beginIndex, fullText.lastIndexOf('|'));
		beginIndex = Math.max(beginIndex, fullText.lastIndexOf('('));
		beginIndex = Math.max(beginIndex, fullText.lastIndexOf(')'));
		String completeSegs = fullText.substring(0, beginIndex+1);
		String partialSeg = fullText.substring(beginIndex+1);
		return new String[] {completeSegs, partialSeg};
	}
	
	@Override
	public void acceptHint(Object hint) {
		//add quotes before and after if hint has special characters
		boolean addQuotes = false;
		String hintString = hint.toString();
		char[] charArray = hintString.toCharArray();
		for (char c : charArray) {
			if (isSpecialCharacter(c)) {
				addQuotes = true;
				break;
			}
		}
		if (addQuotes) {
			hintString = "\"" + hintString + "\"";
		}
		// Example: text "flow.a" with the caret at 6 and hint "app" gives before "flow.", new text
		// "flow.app" and the caret at 8; text after the caret is kept.
		String fullText = super.getTextComponent().getText();
		int caret = super.getTextComponent().getCaretPosition();
		String before = fullText.substring(0, caret);
		String after = fullText.substring(caret);
		before = splitPartialSegment(before)[0];
		fullText = before + hintString + after;
		super.acceptHint(fullText);
		super.getTextComponent().setCaretPosition((before+hintString).length()); //set the caret to location of last inserted text
	}
	
	private boolean isSpecialCharacter(char c) {
		return SPECIAL_CHARS.contains(c);
	}
	
	@Override
	protected JidePopup createPopup() {
		JidePopup popup = super.createPopup();
		// Events go to whatever is in popupListeners when they fire, so listeners added after the
		// popup was created still receive them.
		popup.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				for (PopupMenuListener listener : popupListeners) {
					listener.popupMenuWillBecomeVisible(e);
				}
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				for (PopupMenuListener listener : popupListeners) {
					listener.popupMenuWillBecomeInvisible(e);
				}
			}
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				for (PopupMenuListener listener : popupListeners) {
					listener.popupMenuCanceled(e);
				}
			}
		});
		return popup;
	}
	
	List<PopupMenuListener> popupListeners = new ArrayList<PopupMenuListener>();
	public void addPopupMenuListener(PopupMenuListener listener) {
		popupListeners.add(listener);
	}
	public void removePopupMenuListener(PopupMenuListener listener) {
		popupListeners.remove(listener);
	}
	
	public void hidePopup() {
		super.hideHintsPopup();
	}

}
