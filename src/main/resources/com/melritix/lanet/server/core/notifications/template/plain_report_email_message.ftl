${reportName!""}

State: ${state}

${message!""}
