/* jquery-fluid16.js: placeholder copied beside exported HTML reports; the reports need no script library. */
