package com.solvalio.viewer.render;

/*
 * Stand-in for com.solvalio.viewer.render.SearchListener of the Solvalio PDF viewer (part of the PDF SDK), which no registry serves.
 * ProgressTextSearch only passes it to TextSearch.
 */
public interface SearchListener {
}
