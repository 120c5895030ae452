${title}

${message}
