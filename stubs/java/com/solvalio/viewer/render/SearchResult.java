package com.solvalio.viewer.render;

/*
 * Stand-in for com.solvalio.viewer.render.SearchResult of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * Used by ProgressTextSearch as the element type of the results.
 */
public class SearchResult {
}
