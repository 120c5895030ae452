<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>LiveNX Analytics Node - Change Password</title>
</head>
<body>
  <h1>Change Password</h1>
  <p id="passwordResult"></p>
  <form name="passwordForm" action="/user" method="post" enctype="multipart/form-data">
    <label>Current password <input type="password" name="oldPassword"></label>
    <label>New password <input type="password" name="newPassword"></label>
    <input type="submit" value="Change">
  </form>
  <p><a href="/">Back</a></p>
  <script>
    document.passwordForm.onsubmit = function () {
      fetch(this.action, {method: "POST", body: new FormData(this), credentials: "same-origin"}).then(function (response) {
        return response.ok ? response.text() : response.json().then(function (error) { return error.userMessage || error.message; });
      }).then(function (text) {
        document.getElementById("passwordResult").textContent = text;
      });
      return false;
    };
  </script>
</body>
</html>
